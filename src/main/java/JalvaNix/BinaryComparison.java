package JalvaNix;

public class BinaryComparison extends AbstractConnectionHandler {
    public static final BinaryComparison TRUE = new BinaryComparison(new ColumnExpression(Value.ofTrue()),
        ComparisonOperator.IS, new ColumnExpression(Value.ofTrue()));

    private final Expression left;
    private final ComparisonOperator operator;
    private final String operatorText;
    private final Expression right;
    private final Expression escape;

    public BinaryComparison(Expression left, ComparisonOperator operator, Expression right) {
        this(left, operator, null, right);
    }

    public BinaryComparison(Expression left, ComparisonOperator operator, String operatorText, Expression right) {
        this.left = left;
        this.operator = operator;
        this.operatorText = operatorText;
        this.right = right;
        this.escape = null;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public String getOperatorText() {
        return operatorText != null ? operatorText : String.valueOf(operator);
    }

    public Expression getEscape() {
        return escape;
    }

    @Override
    public boolean isEnabled(boolean isAllRows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value buildResult(boolean isAllRows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void process(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
    }
}
