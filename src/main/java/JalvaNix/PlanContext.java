package JalvaNix;

public class PlanContext {
    private final BaseStatement.ViewCommand statement;
    private final ParameterList parameters;
    private final Object options;
    private final Object hints;

    public PlanContext(BaseStatement.ViewCommand statement, ParameterList parameters, Object options, Object hints) {
        this.statement = statement;
        this.parameters = parameters;
        this.options = options;
        this.hints = hints;
    }

    public BaseStatement.ViewCommand getStatement() {
        return statement;
    }
}
