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
        return entries;
    }

    public StatementNode addNode(StatementNode node)
    {
        nodes.add(node);
        return node;
    }

    public ResultSource build(StatementNode node, ParameterList parameters, int mode) throws Exception
    {
        throw new UnsupportedOperationException();
    }
    
    
}
