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

    /** Whether the statement text has parameter markers (? or @name). */
    public boolean hasParameters() throws PrefixedException {
        TokenStream tokens = new TokenStream(context.getSql().getSql());
        for (Token token = tokens.advance(); !token.isEnd(); token = tokens.advance()) {
            if (token.type == TokenType.Parameter) {
                return true;
            }
        }
        return false;
    }

    public void close() throws Exception {
    }
}
