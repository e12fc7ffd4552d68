package JalvaNix;

public class ProcedureLoader {
    private final BaseStatement.Config config;
    private final Object options;

    public ProcedureLoader(BaseStatement.Config config, Object options) {
        this.config = config;
        this.options = options;
    }

    public ProcedureDef load(String fileName, int mode) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object compile(String call, ProcedureOutput output) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void run(Object compiled, ProcedureDef definition) throws Exception {
        throw new UnsupportedOperationException();
    }
}
