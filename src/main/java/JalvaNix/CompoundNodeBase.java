package JalvaNix;

public abstract class CompoundNodeBase extends QueryNode {
    protected ExpressionList<ColumnExpression> pathExpressions = new ExpressionList<ColumnExpression>();

    protected CompoundNodeBase(ParseContext owner) {
        super(owner);
    }

    public abstract TableRef findByName(String name);

    public abstract ExpressionList<JoinClause> getRecords();

    public abstract TableRef getSchema();

    public abstract void setRecords(ExpressionList<SelectColumn> records);

    public abstract void setExtraItems(ExpressionList<ExtraItem> items);

    public abstract ExpressionList<ExtraItem> getExtraItems();

    public ExpressionList<ColumnExpression> getPathExpressions() {
        return pathExpressions;
    }

    @Override
    protected void copyFrom(ParsedStatement src) {
        super.copyFrom(src);
        if (src instanceof CompoundNodeBase) {
            ExpressionList<ColumnExpression> p = ((CompoundNodeBase) src).pathExpressions;
            pathExpressions = p == null ? null : (ExpressionList<ColumnExpression>) p.clone();
        }
    }
}
