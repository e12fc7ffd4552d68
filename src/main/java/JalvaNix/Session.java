package JalvaNix;

public class Session {
    public PreparedCommand prepare(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void open(PreparedCommand command) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource execute(PreparedCommand command, ParameterList parameters, int timeout) throws Exception {
        throw new UnsupportedOperationException();
    }
}
