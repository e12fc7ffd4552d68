package JalvaNix;

public class ExpressionGroup extends Expression {
    private final QueryNode query;

    public ExpressionGroup(QueryNode query) {
        this.query = query;
    }

    public QueryNode getQuery() {
        return query;
    }
}
