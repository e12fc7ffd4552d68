package JalvaNix;

public class QueryStatement {
    private StatementContext context;

    public QueryStatement(StatementContext context) {
        this.context = context;
    }

    public StatementContext getContext() {
        return context;
    }

    public void setContext(StatementContext context) {
        this.context = context;
    }

    public boolean hasParameters() {
        throw new UnsupportedOperationException();
    }

    public void close() throws Exception {
    }
}
