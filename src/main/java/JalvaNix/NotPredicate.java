package JalvaNix;

public class NotPredicate extends Predicate {
    private final Predicate operand;

    public NotPredicate(Predicate operand) {
        this.operand = operand;
    }

    public Predicate getOperand() {
        return operand;
    }
}
