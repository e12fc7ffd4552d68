package JalvaNix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A connection of the driver: the java.sql.Connection that programs see, and the ConnectionInfo that the engine's
 * operations read ("connection"). Its settings are those of the connection string, normalised; its statements run
 * through the pipeline that CapabilityRegistry builds.
 */
class JdbcConnection extends JdbcObject implements ConnectionInfo {
    private final String url;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final ObjectStore context = new ObjectStore();
    private final Hashtable<String, Argument[]> columnCache = new Hashtable<String, Argument[]>();
    private final RequestHandler pipeline;
    private final ResultWriter resultWriter = new ResultWriter();
    private final CreatedTables createdTables = new CreatedTables();
    private TableInfo[] tableCache;
    private boolean closed;
    private boolean autoCommit = true;

    JdbcConnection(String url, Hashtable<String, String> properties) throws Exception {
        this.url = url;
        for (Map.Entry<String, String> e : properties.entrySet()) {
            setProperty(e.getKey(), e.getValue());
        }
        pipeline = CapabilityRegistry.buildPipeline(this, null);
        // the settings are checked before anything is sent
        ODataRequest request = new ODataRequest(null, null, null, null, (r, item) -> { }, 0);
        request.storeObject("connection", this);
        BusCall call = new BusCall(request);
        ConnectionFactory.create(call, call.createProperties());
        if (StringUtil.toBoolean(getProperty("ConnectOnOpen"), false)) {
            pipeline.getConnection().validateConnection();
        }
    }

    String getUrl() {
        return url;
    }

    /** Runs a statement through the pipeline. */
    ResultSource execute(SqlStatement statement, ParameterList parameters, int flags, int maxRows) throws Exception {
        checkOpen();
        return pipeline.execute(new QueryRequest(statement, parameters, flags, maxRows));
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The connection is closed.");
        }
    }

    // java.sql.Connection

    public Statement createStatement() throws SQLException {
        checkOpen();
        return new StatementDelegate(new JdbcStatement(this, null).as(Statement.class));
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new JdbcStatement(this, sql).as(PreparedStatement.class);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new JdbcDatabaseMetaData(this).as(DatabaseMetaData.class);
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    // With UseTransactions=Explicit or Always, autocommit off makes the next statement begin a transaction
    public void setAutoCommit(boolean value) throws Exception {
        checkOpen();
        autoCommit = pipeline.getConnection().transaction(null, value ? "true" : "false");
    }

    public void commit() throws Exception {
        checkOpen();
        pipeline.getConnection().transaction("COMMIT", null);
    }

    public void rollback() throws Exception {
        checkOpen();
        pipeline.getConnection().transaction("ROLLBACK", null);
    }

    public boolean isReadOnly() {
        return false;
    }

    public int getTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    public boolean isValid(int timeout) {
        try {
            checkOpen();
            pipeline.getConnection().validateConnection();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() throws Exception {
        if (!closed) {
            closed = true;
            ((ManagedRequestHandler) pipeline).close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    // ConnectionInfo

    public String getProperty(String name) {
        return settings.get(name.toLowerCase());
    }

    public void setProperty(String name, String value) {
        settings.put(name.toLowerCase(), value);
    }

    public String[] getPropertyNames() {
        return settings.keySet().toArray(new String[settings.size()]);
    }

    public synchronized TableInfo[] listTables(boolean useCache) throws Exception {
        if (tableCache == null || !useCache) {
            tableCache = createdTables.addTo(pipeline.getConnection().getTables(null, null, null, null));
        }
        return tableCache;
    }

    public Argument[] findColumns(String catalog, String schema, String table) throws Exception {
        Argument[] columns = columnCache.get(table.toLowerCase());
        if (columns == null) {
            columns = createdTables.getColumns(table);
        }
        if (columns == null) {
            columns = pipeline.getConnection().getColumns(catalog, schema, table, null);
            columnCache.put(table.toLowerCase(), columns);
        }
        return columns;
    }

    public synchronized void clearMetadataCache(String cacheType, String name) {
        boolean all = cacheType == null || cacheType.equalsIgnoreCase("All");
        if (all || cacheType.equalsIgnoreCase("Tables")) {
            tableCache = null;
        }
        if (!all && !cacheType.equalsIgnoreCase("TableColumns")) {
            return;
        } else if (StringUtil.isNullOrEmpty(name)) {
            columnCache.clear();
        } else {
            columnCache.remove(name.toLowerCase());
        }
    }

    /** The columns of each table that the statement reads, by lower-case table name. */
    public Hashtable<String, TableSchema> getSchemas(ParsedStatement query) throws PrefixedException {
        Hashtable<String, TableSchema> schemas = new Hashtable<String, TableSchema>();
        addSchemas(query, schemas);
        return schemas;
    }

    private void addSchemas(ParsedStatement node, Hashtable<String, TableSchema> schemas) throws PrefixedException {
        if (node instanceof CompoundNode) {
            addSchemas(((CompoundNode) node).getLeft(), schemas);
            addSchemas(((CompoundNode) node).getRight(), schemas);
            return;
        }
        ArrayList<TableRef> tables = new ArrayList<TableRef>();
        if (node instanceof FromListStatement) {
            tables.addAll(((FromListStatement) node).getTables());
            for (JoinClause join : ((FromListStatement) node).getJoins()) {
                tables.add(join.getTable());
            }
        } else if (node != null && node.getTable() != null) {
            tables.add(node.getTable());
        }
        for (TableRef table : tables) {
            if (table.isSubquery()) {
                addSchemas(table.getSubquery(), schemas);
            } else if (!TableNames.isTempTable(table.getName()) && !TableNames.isSystemTable(table.getName())) {
                try {
                    schemas.put(table.getName().toLowerCase(),
                            new TableSchema(findColumns(getCatalog(), getSchema(), table.getName())));
                } catch (Exception e) {
                    throw ErrorWrapper.wrap(e, ErrorCategory.METADATA);
                }
            }
        }
    }

    public KeyColumnInfo[] getKeyColumns(String catalog, String schema, String table, KeyQueryOptions options)
            throws Exception {
        ArrayList<KeyColumnInfo> keys = new ArrayList<KeyColumnInfo>();
        for (Argument column : columnsOf(table)) {
            if (column.isPrimaryKey()) {
                keys.add(new KeyColumnInfo(getCatalog(), getSchema(), column.getTableName(), column.getName(), null));
            }
        }
        return keys.toArray(new KeyColumnInfo[keys.size()]);
    }

    /** The references of child tables to their parent's key ("References": [table].[column]). */
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int mode, boolean imported)
            throws Exception {
        ArrayList<ForeignKeyInfo> keys = new ArrayList<ForeignKeyInfo>();
        for (Argument column : columnsOf(table)) {
            String references = column.getProperty("References");
            if (!StringUtil.isNullOrEmpty(references) && references.matches("\\[.*\\]\\.\\[.*\\]")) {
                int dot = references.lastIndexOf("].[");
                keys.add(new ForeignKeyInfo(getCatalog(), getSchema(), column.getTableName(), column.getName(),
                        "FK_" + column.getTableName() + "_" + column.getName(), references.substring(1, dot),
                        references.substring(dot + 3, references.length() - 1)));
            }
        }
        return keys.toArray(new ForeignKeyInfo[keys.size()]);
    }

    // The columns of the table, or of every table when none is named
    private ArrayList<Argument> columnsOf(String table) throws Exception {
        ArrayList<Argument> columns = new ArrayList<Argument>();
        for (TableInfo info : listTables(true)) {
            if (table == null || info.getName().equalsIgnoreCase(table)) {
                for (Argument column : findColumns(getCatalog(), getSchema(), info.getName())) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    public String getCatalog() {
        return "Couchbase";
    }

    public String getSchema() {
        return "Couchbase";
    }

    public String getBucketName() {
        return getProperty("Bucket");
    }

    public String getLocation() {
        return getProperty("Location");
    }

    public Logger getLogger() {
        return null;
    }

    public TransactionContext getContext() {
        return context;
    }

    public Settings getSettings() {
        return new Settings() {
            public Locale getLocale() {
                return Locale.US;
            }

            public String getTableTypes() {
                return "TABLE";
            }

            public String getViewTypes() {
                return "VIEW";
            }
        };
    }

    public MetadataStore getMetadataStore() {
        return createdTables;
    }

    public TypeMapping getTypeMapper() {
        return new TypeMapping() {
        };
    }

    public ResultWriter getResultWriter() {
        return resultWriter;
    }

    /** A session over this connection's own java.sql.Connection. */
    public Session getSession() {
        return new Session((Connection) getProxy());
    }

    public ConnectionOptions getOptions() {
        return new ConnectionOptions();
    }

    public ConverterSettings getReadOptions() {
        return new ConverterSettings();
    }

    public ConverterSettings getWriteOptions() {
        return new ConverterSettings();
    }

    public ConverterSettings getUpdateOptions() {
        return new ConverterSettings();
    }

    public TableLoader getTableLoader() {
        return new TableLoader(resultWriter);
    }

    public ResultInfoCache getResultInfoCache() {
        throw new UnsupportedOperationException();
    }
}
