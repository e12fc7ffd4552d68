package JalvaNix;

public class DriverStatement {
    private final StatementContext context;

    public DriverStatement(StatementContext context) {
        this.context = context;
    }

    public StatementContext getContext() {
        return context;
    }

    public ResultSource run(ParameterList parameters) throws Exception {
        throw new UnsupportedOperationException();
    }
}
