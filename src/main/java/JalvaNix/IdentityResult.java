package JalvaNix;

/**
 * Runs a statement whose functions are resolved here, not by the source: over the body's rows (none), its one row
 * gives the connection's last identity (@@IDENTITY, SCOPE_IDENTITY()), the last id the connection generated.
 */
public class IdentityResult implements ResultSource {
    private final ConnectionInfo connection;
    private final ParsedStatement statement;
    private final ResultSource body;
    private ResultKey resultKey;
    private OptionSet options;
    private boolean lazy;
    private QueryResult result;

    public IdentityResult(ConnectionInfo connection, ParsedStatement statement, ResultSource body) {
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
        result = new QueryResult(new Argument[] { new Argument(0, null, null, null, "@@IDENTITY", java.sql.Types.VARCHAR,
                2000, 2000, 0, 0, true, true, false, true, false, false, false, null, null, null) });
        result.addRow(new Object[] { connection.getContext().get("identity") });
    }

    /** Keeps the last id among the keys a statement generated as the connection's identity. */
    static void remember(ConnectionInfo connection, ResultSource result) {
        QueryResult keys = result instanceof QueryResult ? ((QueryResult) result).getGeneratedKeys() : null;
        if (keys != null && !keys.rows.isEmpty()) {
            Object[] last = keys.rows.get(keys.rows.size() - 1);
            connection.getContext().put("identity", last[last.length - 1]);
        }
    }

    public boolean hasRows() throws Exception {
        return result.hasRows();
    }

    public boolean next() throws Exception {
        return result.next();
    }

    public boolean isNullAt(int index) throws Exception {
        return result.isNullAt(index);
    }

    public void close() throws Exception {
        result.close();
        body.close();
    }

    public Argument[] getColumns() throws Exception {
        return result.getColumns();
    }

    public Object getValue(int index) throws Exception {
        return result.getValue(index);
    }

    public Object getValue(int index, int type) throws Exception {
        return result.getValue(index, type);
    }

    public int getColumnCount() {
        return result.getColumnCount();
    }

    public int getRowCount() throws Exception {
        return result.getRowCount();
    }

    public void setListener(RowListener listener) {
        result.setListener(listener);
    }
}
