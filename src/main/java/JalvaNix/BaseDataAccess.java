package JalvaNix;

import java.util.HashMap;
import java.util.Hashtable;

public abstract class BaseDataAccess {
    protected DataAccessConfig config;
    protected AccessOptions accessOptions;
    protected BaseDataAccess delegateAccess;

    public BaseDataAccess(DataAccessConfig config) {
        this.config = config;
    }

    public AccessOptions getOptions() {
        if (accessOptions == null) {
            accessOptions = new AccessOptions();
        }
        return accessOptions;
    }

    public void setDelegate(BaseDataAccess delegate) {
        this.delegateAccess = delegate;
    }

    // The delegate that runs the queries (or answers the metadata calls) this data access hands on
    private BaseDataAccess queries() throws PrefixedException {
        return delegated(getOptions().delegateQueries, "queries");
    }

    private BaseDataAccess metadata() throws PrefixedException {
        return delegated(getOptions().delegateMetadata, "metadata");
    }

    private BaseDataAccess delegated(boolean delegate, String what) throws PrefixedException {
        if (!delegate || delegateAccess == null) {
            throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "This data access does not hand on its {0}.", what);
        }
        return delegateAccess;
    }

    public String getDriverName() {
        throw new UnsupportedOperationException();
    }

    public String getDataSourceName() {
        throw new UnsupportedOperationException();
    }

    protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ConnectionHandle createConnection(String driverName, String url, HashMap<String, String> props) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected DriverLoader createDriver(String driverName, String driverList, HashMap<String, String> sourceList) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected DriverConfig getDriverSettings() {
        throw new UnsupportedOperationException();
    }

    protected String getConnectionUrl(HashMap<String, String> sourceList) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ExtraConfig getExtraConfig() {
        throw new UnsupportedOperationException();
    }

    public Object convertValue(Object obj, int dataType, int scale) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable getConnectionProperties() {
        throw new UnsupportedOperationException();
    }

    public void open() throws Exception {
        queries().open();
    }

    public void close() throws Exception {
        queries().close();
    }

    public void begin() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setAutoCommit(boolean choice) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void commit() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void rollback() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void reset() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setTransactionIsolation(int isolation) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Session createSession(Credentials creds) throws Exception {
        return queries().createSession(creds);
    }

    public void releaseSession(Session session) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Statement createStatement(Session session) throws Exception {
        throw new UnsupportedOperationException();
    }

    public SchemaInfo getSchema() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean isReadOnly() throws Exception {
        throw new UnsupportedOperationException();
    }

    public TableDef[] getTables() throws Exception {
        throw new UnsupportedOperationException();
    }

    public ColumnDef[] getColumns(String tableName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Argument[] queryColumns(String catalog, String schema, String table, String column) throws Exception {
        return metadata().queryColumns(catalog, schema, table, column);
    }

    public ForeignKeyInfo[] queryForeignKeys(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public KeyColumnInfo[] queryKeyColumns(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public KeyInfo[] queryKeys(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public KeyInfo[] queryExportedKeys(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public KeyColumnInfo[] queryExportedKeyColumns(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public PrimaryKeyInfo[] queryPrimaryKeys(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public TableInfo[] queryTables(String catalog, String schema, String table, String[] types) throws Exception {
        return metadata().queryTables(catalog, schema, table, types);
    }

    public ResultSource execute(Session session, QueryRequest request, int action) throws Exception {
        return queries().execute(session, request, action);
    }

    public void flush() throws Exception {
        throw new UnsupportedOperationException();
    }

    public IndexInfo[] queryIndexes(String catalog, String schema, String table, int unique) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Capabilities getUnsupportedOperations() {
        throw new UnsupportedOperationException();
    }

    public BatchResult executeBatch(ResultSource rows, TableRef table, BatchOptions options) throws Exception {
        throw new UnsupportedOperationException();
    }
}
