/*
 * Collects the parts of a query plan: primary and secondary segments, filters, plan entries and
 * statement nodes, each supplied through its own setter or adder. build is the only method that
 * produces a result, and it uses neither the parameters nor the mode.
 */
package JalvaNix;

import java.util.ArrayList;

class QueryPlan
{
    public Segment primary = null;
    public Segment secondary = null;
    private ArrayList<Filter> filters = new ArrayList<Filter>();
    
    private ArrayList<PlanEntry> entries = new ArrayList<PlanEntry>();
    private ArrayList<StatementNode> nodes = new ArrayList<StatementNode>();
    
    
    
    public void setPrimary(Segment seg)
    {
        primary = seg;
    }
    
    
    public void setSecondary(Segment seg)
    {
        secondary = seg;
    }
    
    
    
    public void addFilter(Filter filter)
    {
        filters.add(filter);
    }
    
    
    
    
    
    
    public ArrayList<PlanEntry> getEntries()
    {
        // Returns the live list, so callers add entries to it directly.
        return entries;
    }

    public StatementNode addNode(StatementNode node)
    {
        nodes.add(node);
        return node;
    }

    // a node that needs no source: one row, the value its statement holds (MemoryQueryTask: the catalog's name)
    public ResultSource build(StatementNode node, ParameterList parameters, int mode) throws Exception
    {
        // The result has one VARCHAR column named "Name" with size 2000, and a single row holding
        // the node's SQL text.
        QueryResult result = new QueryResult(new Argument[] { new Argument(0, null, null, null, "Name",
            java.sql.Types.VARCHAR, 2000, 2000, 0, 0, true, true, false, true, false, false, false, null, null, null) });
        result.addRow(new Object[] { node.getStatement().getSql() });
        return result;
    }
    
    
}
