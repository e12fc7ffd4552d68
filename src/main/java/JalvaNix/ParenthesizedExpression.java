package JalvaNix;

public class ParenthesizedExpression extends Expression {
    private final Expression inner;

    public ParenthesizedExpression(Expression inner) {
        this.inner = inner;
    }

    public Expression getInner() {
        return inner;
    }

    @Override
    public boolean isEvaluable() {
        return inner.isEvaluable();
    }

    @Override
    public Value getValue() {
        return inner.getValue();
    }
}
