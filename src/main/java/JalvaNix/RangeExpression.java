package JalvaNix;

public class RangeExpression extends Expression {
    private final Expression lower;
    private final Expression upper;

    public RangeExpression(Expression lower, Expression upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public Expression getLower() {
        return lower;
    }

    public Expression getUpper() {
        return upper;
    }
}
