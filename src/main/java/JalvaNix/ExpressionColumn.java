package JalvaNix;

public final class ExpressionColumn extends SelectColumn implements ExpressionProvider {

    private final PathExpression expression;

    public ExpressionColumn(PathExpression columnExpr) {
        super(null, null, false);
        expression = columnExpr;
    }
    public ExpressionColumn(String columnName, PathExpression columnExpr) {
        super(columnName, columnName, (null != columnName));
        expression = columnExpr;
    }
    public ExpressionColumn(String columnName, PathExpression columnExpr, boolean isShown) {
        super(columnName, columnName, isShown);
        expression = columnExpr;
    }

    @Override
    public Expression getMetadata() {
        return expression;
    }

    // returns a copy of this column
    @Override
    public Object clone() {
        ExpressionColumn newCol = new ExpressionColumn(getAlias(), expression, isShown());
        newCol.copyFrom(this);
        return newCol;
    }

    @Override
    public boolean isSystemName(String name) {
        return false;
    }

    @Override
    public boolean hasBackingSource() {
        return expression != null;
    }

    @Override
    public Literal getDataType() {
        if (expression != null) {
            return expression.getValue();
        }
        return Literal.empty();
    }
}
