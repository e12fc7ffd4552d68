package JalvaNix;

public class SubselectComparison extends BinaryComparison {
    private final QueryNode query;

    public SubselectComparison(Expression left, ComparisonOperator operator, QueryNode query) {
        this(left, operator, null, query);
    }

    public SubselectComparison(Expression left, ComparisonOperator operator, String operatorText, QueryNode query) {
        super(left, operator, operatorText, null);
        this.query = query;
    }

    public QueryNode getQuery() {
        return query;
    }
}
