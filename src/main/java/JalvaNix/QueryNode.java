package JalvaNix;

public abstract class QueryNode extends ParsedStatement {
    protected ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
    protected ExpressionList<JoinClause> joins = new ExpressionList<JoinClause>();
    protected ExpressionList<Expression> groupBy = new ExpressionList<Expression>();
    protected int limit = -1;
    protected int offset = 0;

    protected QueryNode(ParseContext owner) {
        super(owner);
    }

    public ExpressionList<SelectColumn> getColumns() {
        return columns;
    }

    public ExpressionList<SelectColumn> getSelectColumns() {
        return columns;
    }

    @Override
    public ExpressionList<SelectColumn> getFields() {
        return getColumns();
    }

    @Override
    public void setFields(ExpressionList<SelectColumn> newFields) {
        columns = newFields;
    }

    public String getTableName() {
        return table == null ? null : table.getName();
    }

    public ExpressionList<JoinClause> getJoins() {
        return joins;
    }

    public ExpressionList<Expression> getGroupBy() {
        return groupBy;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isFromList() {
        return false;
    }

    @Override
    protected void copyFrom(ParsedStatement src) {
        super.copyFrom(src);
        QueryNode q = (QueryNode) src;
        columns = q.columns == null ? null : (ExpressionList<SelectColumn>) q.columns.clone();
        joins = q.joins == null ? null : (ExpressionList<JoinClause>) q.joins.clone();
        groupBy = q.groupBy == null ? null : (ExpressionList<Expression>) q.groupBy.clone();
        limit = q.limit;
        offset = q.offset;
    }
}
