package JalvaNix;

public class CompoundCondition extends SqlCondition {
    private final Expression left;
    private final LogicalOperator operator;
    private final Expression right;

    public CompoundCondition(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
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
        for (Expression operand : new Expression[] { left, right }) {
            if (operand instanceof SqlCondition) {
                ((SqlCondition) operand).process(visitor);
            }
        }
    }
}
