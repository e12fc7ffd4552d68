package JalvaNix;

// A child expression of an evaluator node; this base one holds a constant value
public class ChildExpression implements ExpressionNode {
    private final ConstantValue value;

    public ChildExpression() {
        this(null);
    }

    public ChildExpression(ConstantValue value) {
        this.value = value;
    }

    public void prepare(ResolveContext context) throws Exception {
    }

    public ConstantValue evaluate(EvalContext context) throws Exception {
        return value;
    }

    @Override
    public ConstantValue getResultType() {
        return value;
    }
}
