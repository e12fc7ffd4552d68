package JalvaNix;

public class ExpressionArray extends Expression {
    private final Expression[] items;

    public ExpressionArray(Expression[] items) {
        this.items = items;
    }

    public Expression[] getItems() {
        return items;
    }
}
