package JalvaNix;

public class FromListStatement extends QueryNode {
    private ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
    private AbstractConnectionHandler where;
    private AbstractConnectionHandler having;
    private boolean distinct;
    private boolean aggregate;
    private boolean skipEmptyResult;
    private CloneableRowSource limitClause;
    private Object extra;

    public FromListStatement(ParseContext owner) {
        super(owner);
    }

    public FromListStatement(ExpressionList<SelectColumn> columns, AbstractConnectionHandler where,
            AbstractConnectionHandler having, ExpressionList<JoinClause> joins, ExpressionList<Expression> groupBy,
            boolean distinct, TableRef table, ExpressionList<ColumnExpression> orderBy, boolean aggregate,
            CloneableRowSource limitClause, ParseContext owner, boolean skipEmptyResult, Object extra) {
        super(owner);
        this.columns = columns;
        this.where = where;
        this.having = having;
        this.joins = joins;
        this.groupBy = groupBy;
        this.distinct = distinct;
        this.table = table;
        this.orderBy = orderBy;
        this.aggregate = aggregate;
        this.limitClause = limitClause;
        this.skipEmptyResult = skipEmptyResult;
        this.extra = extra;
    }

    public ExpressionList<TableRef> getTables() {
        return tables;
    }

    public ExpressionList<TableRef> getFromTables() {
        return tables;
    }

    public ExpressionList<TableRef> getSources() {
        return tables;
    }

    public TableRef getSingleTable() {
        throw new UnsupportedOperationException();
    }

    public void setColumns(ExpressionList<SelectColumn> newColumns) {
        columns = newColumns;
    }

    public ExpressionList<SelectColumn> getSelectList() {
        return columns;
    }

    public void setSelectList(ExpressionList<SelectColumn> newColumns) {
        columns = newColumns;
    }

    public AbstractConnectionHandler getWhere() {
        return where;
    }

    public void setWhere(AbstractConnectionHandler newWhere) {
        where = newWhere;
    }

    public void setFilter(BinaryComparison filter) {
        throw new UnsupportedOperationException();
    }

    public void setSkipEmptyResult(boolean skip) {
        skipEmptyResult = skip;
    }

    public boolean isSkipEmptyResult() {
        return skipEmptyResult;
    }

    @Override
    public boolean isFromList() {
        return true;
    }

    @Override
    public boolean isAggregate() {
        return aggregate;
    }

    @Override
    public AbstractConnectionHandler getCatalog() {
        return where;
    }

    @Override
    public void setCatalog(AbstractConnectionHandler newWhere) {
        where = newWhere;
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        FromListStatement copy = new FromListStatement(owner);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(QueryNode2 src) {
        super.copyFrom(src);
        FromListStatement f = (FromListStatement) src;
        tables = f.tables == null ? null : (ExpressionList<TableRef>) f.tables.clone();
        where = f.where;
        having = f.having;
        distinct = f.distinct;
        aggregate = f.aggregate;
        skipEmptyResult = f.skipEmptyResult;
        limitClause = f.limitClause;
        extra = f.extra;
    }
}
