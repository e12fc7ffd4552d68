package JalvaNix;

public abstract class BinaryNode implements ExpressionNode {
    private final String kind;
    private final ExpressionNode left;
    private final OperatorToken operatorToken;
    protected ExpressionNode right;
    private ConstantValue resultType;

    protected BinaryNode(String kind, ExpressionNode left, OperatorToken operatorToken) {
        this.kind = kind;
        this.left = left;
        this.operatorToken = operatorToken;
    }

    public OperatorToken getOperatorToken() {
        return operatorToken;
    }

    public ExpressionNode getLeft() {
        return left;
    }

    public ExpressionNode getRight() {
        return right;
    }

    public void setRight(ExpressionNode right) {
        this.right = right;
    }

    @Override
    public ConstantValue getResultType() {
        return resultType;
    }

    public void setResultType(ConstantValue resultType) {
        this.resultType = resultType;
    }

    // Resolves the operands first
    public void resolve(ResolveContext context) throws Exception {
        for (ExpressionNode child : new ExpressionNode[] { left, right }) {
            if (child instanceof BinaryNode) {
                ((BinaryNode) child).resolve(context);
            }
        }
    }

    protected ConstantValue combine(ConstantValue t1, ConstantValue t2) {
        throw new UnsupportedOperationException();
    }

    protected ConstantValue combineAll(ConstantValue t1, ConstantValue t2) {
        throw new UnsupportedOperationException();
    }

    public boolean isCorrelated() {
        return (left instanceof BinaryNode && ((BinaryNode) left).isCorrelated())
            || (right instanceof BinaryNode && ((BinaryNode) right).isCorrelated());
    }

    public boolean isLogical() {
        return false;
    }

    public boolean hasSubquery() {
        return (left instanceof BinaryNode && ((BinaryNode) left).hasSubquery())
            || (right instanceof BinaryNode && ((BinaryNode) right).hasSubquery());
    }

    public JoinClause getOperand() {
        return null;
    }

    public String getAlias() {
        return null;
    }
}
