package JalvaNix;

public class OperatorToken {
    private final LogicalOperator kind;

    public OperatorToken(LogicalOperator kind) {
        this.kind = kind;
    }

    public LogicalOperator getKind() {
        return kind;
    }
}
