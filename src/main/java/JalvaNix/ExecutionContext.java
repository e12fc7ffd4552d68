package JalvaNix;

public class ExecutionContext {
    public void resolveColumns(ColumnMapping mapping) throws Exception {
        throw new UnsupportedOperationException();
    }
}
