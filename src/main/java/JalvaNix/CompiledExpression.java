package JalvaNix;

public class CompiledExpression {
    private String expression;

    private CompiledExpression(String expression) {
        this.expression = expression;
    }

    public static CompiledExpression compile(String expression) throws ExpressionException {
        throw new UnsupportedOperationException();
    }

    public String evaluate(String[] args) throws ExpressionException {
        throw new UnsupportedOperationException();
    }
}
