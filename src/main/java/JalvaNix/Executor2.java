package JalvaNix;

public class Executor2 implements ResultSource {
    private final ConnectionInfo connection;
    private final QueryNode2 statement;
    private final ResultSource body;
    private ResultKey resultKey;
    private OptionSet options;
    private boolean lazy;

    public Executor2(ConnectionInfo connection, QueryNode2 statement, ResultSource body) {
        this.connection = connection;
        this.statement = statement;
        this.body = body;
    }

    public void setResultKey(ResultKey resultKey) {
        this.resultKey = resultKey;
    }

    public void setOptions(OptionSet options) {
        this.options = options;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public void compile() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean hasRows() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean next() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean isNullAt(int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void close() throws Exception {
        throw new UnsupportedOperationException();
    }

    public Argument[] getColumns() throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object getValue(int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object getValue(int index, int type) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getColumnCount() {
        throw new UnsupportedOperationException();
    }

    public int getRowCount() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setListener(RowListener listener) {
        throw new UnsupportedOperationException();
    }
}
