package JalvaNix;

public class DeleteStatement extends ParsedStatement {
    private QueryNode selectSource;
    private SqlCondition where;

    public DeleteStatement(ParseContext owner) {
        super(owner);
    }

    public QueryNode getSelectSource() {
        return selectSource;
    }

    public void setSelectSource(QueryNode selectSource) {
        this.selectSource = selectSource;
    }

    public SqlCondition getFilter() {
        return where;
    }

    @Override
    public SqlCondition getWhere() {
        return where;
    }

    @Override
    public void setWhere(SqlCondition newWhere) {
        where = newWhere;
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
        table.accept(visitor);
        if (where != null) {
            where.process(visitor);
        }
        if (selectSource != null) {
            selectSource.accept(visitor);
        }
    }

    @Override
    public Object clone() {
        DeleteStatement copy = new DeleteStatement(owner);
        copy.copyFrom(this);
        copy.where = where == null ? null : (SqlCondition) where.clone();
        copy.selectSource = selectSource == null ? null : (QueryNode) selectSource.clone();
        return copy;
    }
}
