package JalvaNix;

public class SubselectComparison extends BinaryComparison {
    private final QueryNode query;

    public SubselectComparison(Expression left, ComparisonOperator operator, QueryNode query) {
        super(left, operator, null);
        this.query = query;
    }

    public QueryNode getQuery() {
        return query;
    }
}
