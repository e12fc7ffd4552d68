/*
 * Builds a linked chain of operators for a query, one per table reference at level 0 of the
 * QueryModel, each made by the OperatorFactory. A query call enters through buildWithObject, then
 * buildOperator and createRoot. buildChain links the operators with setNext and configures the
 * first one, and createRoot then initializes it and keeps it as the root. Command calls yield null
 * and row handling does nothing.
 */
package JalvaNix;

import java.util.List;

public class OperatorBuilder extends AbstractBuilder {
    private OperatorFactory nodeFactory;
    private QueryModel query;
    /**
     * Null until a query call has been built; each later build overwrites it.
     */
    private Operator rootOperator;

    public Operator getRootOperator() {
        return this.rootOperator;
    }

    OperatorBuilder(RequestContext request, OperatorFactory nodeFactory, QueryModel query) {
        super(request);
        this.nodeFactory = nodeFactory;
        this.query = query;
    }

    private Operator createRoot(QueryCall<RequestContext> cb) throws Exception {
        this.rootOperator = this.buildChain(cb);
        this.rootOperator.initialize(this.query, 0, null);
        return this.rootOperator;
    }

    // Passes the row limit, the offset and the query settings to the first operator.
    private void configure(Operator root, QueryCall<RequestContext> cb) throws Exception {
        // A selection that QueryUtil reports as single-row gets a limit of 1, whatever limit the
        // statement carries.
        int limit = QueryUtil.isSingleRow(this.query.getSelect().getSelection()) ? 1 : this.getLimit(cb);
        int offset = this.getOffset(cb);
        QuerySettings config = this.query.getSelect().getSettings();
        root.configure(limit, offset, config.getPageSize(), config.getFetchMode());
    }

    protected Operator buildChain(QueryCall<RequestContext> cb) throws Exception {
        List<TableRef> tableRefs = this.query.getTableRefs(0);
        // Needs at least one table reference; an empty list throws IndexOutOfBoundsException here.
        TableRef firstTable = tableRefs.get(0);
        JoinClause jc = firstTable.getJoin();
        Operator scan = this.createOperator(cb.getNode(), cb.getRequest(), firstTable, JoinType.NONE);
        Operator tail = scan;

        // each further table is joined using the join type taken from the table before it
        for(int t = 1; t < tableRefs.size(); ++t) {
            // Example: with tables A, B, C where A's join is LEFT and B's is INNER, A gets NONE, B
            // gets LEFT and C gets INNER; C's own join is never read.
            JoinType joinType = jc.getJoinType();
            TableRef td = tableRefs.get(t);
            Operator newOp = this.createOperator(cb.getNode(), cb.getRequest(), td, joinType);
            tail.setNext(newOp);
            tail = newOp;
            jc = td.getJoin();
        }

        // Configuration happens here, before createRoot calls initialize on the same operator.
        this.configure(scan, cb);
        return scan;
    }

    /**
     * The cast requires the call's node to be a FromListStatement; otherwise a ClassCastException
     * is thrown, and getOffset below works the same way.
     */
    protected int getLimit(QueryCall<RequestContext> cb) {
        return ((FromListStatement) cb.getNode()).getLimit();
    }

    protected int getOffset(QueryCall<RequestContext> cb) {
        return ((FromListStatement) cb.getNode()).getOffset();
    }

    private Operator createOperator(ParsedStatement n, RequestContext req, TableRef td, JoinType jt) throws Exception {
        return this.nodeFactory.create(n, req, td, jt);
    }

    protected Operator buildOperator(QueryCall<RequestContext> cb, RequestContext req) throws Exception {
        return this.createRoot(cb);
    }

    protected Operator buildEmpty(CommandCall<RequestContext> cb, RequestContext req) throws Exception {
        return null;
    }

    protected void handleRow(RequestContext req) {
    }

    @Override
    protected void handleObject(Object request) {
        this.handleRow((RequestContext) request);
    }

    @Override
    protected Object buildWithObject(QueryCall cb, Object request) throws Exception {
        return this.buildOperator(cb, (RequestContext) request);
    }

    @Override
    protected Object buildFromObject(CommandCall cb, Object request) throws Exception {
        return this.buildEmpty(cb, (RequestContext) request);
    }
}
