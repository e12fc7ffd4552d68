package JalvaNix;

public class ChildExpression implements ExpressionNode {
    public void prepare(ResolveContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ConstantValue evaluate(EvalContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConstantValue getResultType() {
        throw new UnsupportedOperationException();
    }
}
