/*
 * Wraps an Expression as a select column: both the value and the data type are read from the
 * expression, and a column built without one reports no backing source.
 */
package JalvaNix;

public final class ExpressionColumn extends SelectColumn implements ExpressionProvider {

    private final Expression expression;

    public ExpressionColumn(Expression columnExpr) {
        super(null, null, false);
        expression = columnExpr;
    }
    public ExpressionColumn(String columnName, Expression columnExpr) {
        // The third base argument is true only when a name is given, so an unnamed column gets
        // false.
        super(columnName, columnName, (null != columnName));
        expression = columnExpr;
    }
    public ExpressionColumn(String columnName, Expression columnExpr, boolean isShown) {
        super(columnName, columnName, isShown);
        expression = columnExpr;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }

    // returns a copy of this column
    @Override
    public Object clone() {
        // The copy shares the same expression object and passes isAliased() as the third argument;
        // copyFrom then brings over the remaining base state.
        ExpressionColumn newCol = new ExpressionColumn(getAlias(), expression, isAliased());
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
    public Value getValue() {
        return expression == null ? null : expression.getValue();
    }

    @Override
    public Value getDataType() {
        // With no expression the type is Value.empty(), whereas getValue returns null in the same
        // case.
        if (expression != null) {
            return expression.getValue();
        }
        return Value.empty();
    }
}
