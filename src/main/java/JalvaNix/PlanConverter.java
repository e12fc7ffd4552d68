package JalvaNix;

public class PlanConverter {
    public QueryPlan convert(PlanContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource createResult(QueryPlan plan, BaseStatement.StatementSession session, Object settings) throws Exception {
        throw new UnsupportedOperationException();
    }

    public QueryPlan newPlan(boolean memoryOnly) {
        throw new UnsupportedOperationException();
    }
}
