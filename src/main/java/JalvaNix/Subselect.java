package JalvaNix;

public class Subselect extends SqlCondition {
    private final QueryNode query;

    public Subselect(QueryNode query) {
        this.query = query;
    }

    public QueryNode getQuery() {
        return query;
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
    }
}
