package JalvaNix;

/** NOT condition. */
public class NotCondition extends SqlCondition {
    private final SqlCondition operand;

    public NotCondition(SqlCondition operand) {
        this.operand = operand;
    }

    public SqlCondition getOperand() {
        return operand;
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
        operand.process(visitor);
    }
}
