package JalvaNix;

/** Statements along with their parse context. */
public class StatementContext {
    public StatementContext(QueryNode2 statement, StatementOptions context) {
        this.statement = statement;
        this.context = context;
    }
    public final StatementOptions context;
    public final QueryNode2 statement;
}
