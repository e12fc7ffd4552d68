package JalvaNix;

public class ResultStatement {
    private ConnectionInfo connection;
    private SqlStatement query;
    private int mode;

    public void setConnection(ConnectionInfo connection) {
        this.connection = connection;
    }

    public void setQuery(SqlStatement query) {
        this.query = query;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void initialize() throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource toOperation() throws Exception {
        throw new UnsupportedOperationException();
    }
}
