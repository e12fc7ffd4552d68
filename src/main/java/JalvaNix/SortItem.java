package JalvaNix;

/** One ORDER BY item: an expression and its direction. */
public class SortItem extends ColumnExpression {
    private final Expression expression;
    private final boolean descending;

    public SortItem(Expression expression, boolean descending) {
        super((String) null);
        this.expression = expression;
        this.descending = descending;
    }

    public Expression getExpression() {
        return expression;
    }

    public boolean isDescending() {
        return descending;
    }
}
