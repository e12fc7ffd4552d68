package JalvaNix;

/** NOT condition. */
public class NotCondition extends AbstractConnectionHandler {
    private final AbstractConnectionHandler operand;

    public NotCondition(AbstractConnectionHandler operand) {
        this.operand = operand;
    }

    public AbstractConnectionHandler getOperand() {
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
