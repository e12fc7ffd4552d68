package JalvaNix;

public class StatementNode {
    private final SqlStatement statement;
    private final int kind;

    public StatementNode(SqlStatement statement, int kind) {
        this.statement = statement;
        this.kind = kind;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public int getKind() {
        return kind;
    }
}
