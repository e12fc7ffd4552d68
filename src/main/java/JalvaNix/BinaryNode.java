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

    @Override
    public ConstantValue getResultType() {
        return resultType;
    }

    public void setResultType(ConstantValue resultType) {
        this.resultType = resultType;
    }

    public void resolve(ResolveContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ConstantValue combine(ConstantValue t1, ConstantValue t2) {
        throw new UnsupportedOperationException();
    }

    protected ConstantValue combineAll(ConstantValue t1, ConstantValue t2) {
        throw new UnsupportedOperationException();
    }

    public boolean isCorrelated() {
        throw new UnsupportedOperationException();
    }

    public boolean isLogical() {
        return false;
    }

    public boolean hasSubquery() {
        throw new UnsupportedOperationException();
    }

    public JoinClause getOperand() {
        return null;
    }

    public String getAlias() {
        return null;
    }
}
