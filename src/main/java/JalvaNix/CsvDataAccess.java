/*
 * Adapts a CsvAccessor to the BaseDataAccess contract. The constructor builds and configures the
 * accessor from the settings table, and most operations are then forwarded to it unchanged. The
 * driver-oriented hooks return null: connection string, connection creation, extra config, value
 * conversion and connection properties. So no driver connection is opened here. Schema-changing
 * and insert operations are listed as unsupported, and batches run through a
 * DataAccessBatchExecutor created on first use.
 */
package JalvaNix;

import java.util.HashMap;
import java.util.Hashtable;

public class CsvDataAccess extends BaseDataAccess {

	private CsvAccessor delegate;
	
	/**
	 * A null or empty URL is never treated as CSV. Otherwise the URL counts as CSV when it
	 * contains the marker text.
	 */
	public static boolean isCsvDataAccess(String url) {
		return ! StringUtil.isNullOrEmpty(url) && StringUtil.contains(url, "CSVRealDbDataAccess", false);
	}
	
	public CsvDataAccess(DataAccessConfig config, Hashtable settings) {
		super(config);
		
		// The accessor is configured from the whole settings table. A file path is set only when
		// the "csv_filePath" key is present; otherwise this constructor sets none.
		CsvAccessor accessor = new CsvAccessor(null);
		accessor.setConfig(new CsvConfig(settings, null));
		if (settings.containsKey("csv_filePath"))
		{
			accessor.setFilePath((String)settings.get("csv_filePath"));
		}
		delegate = accessor;
	}

	@Override
	public String getDriverName() {
		return "CSV";
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> settings) throws Exception {
		// No connection string is built; the delegate works from the configuration given in the
		// constructor.
		return null;
	}

	@Override
	protected ConnectionHandle createConnection(String driverName, String url, HashMap<String, String> props) throws Exception {
		// No driver connection is created here.
		return null;
	}

	@Override
	protected ExtraConfig getExtraConfig() {
		return null;
	}

	@Override
	public Object convertValue(Object obj, int dataType, int scale) throws Exception {
		return null;
	}

	@Override
	public Hashtable getConnectionProperties() {
		return null;
	}

	@Override
	public void open() throws Exception {
		// The lifecycle and transaction methods below pass straight through to the accessor, which
		// alone decides what they mean for the CSV data.
		delegate.open();
	}

	@Override
	public void close() throws Exception {
		delegate.close();
	}

	@Override
	public void begin() throws Exception {
		delegate.begin();
	}
	
	@Override
	public void setAutoCommit(boolean choice) throws Exception {
		delegate.setAutoCommit(choice);
	}

	@Override
	public void commit() throws Exception {
		delegate.commit();
	}

	@Override
	public void rollback() throws Exception {
		delegate.rollback();
	}

	@Override
	public void reset() throws Exception {
		delegate.reset();
	}

	@Override
	public void setTransactionIsolation(int isolation) throws Exception {
		delegate.setTransactionIsolation(isolation);
	}

	@Override
	public Session createSession(Credentials creds) throws Exception {
		// Sessions come from the delegate and are released through it, so a session from here is
		// meant to go back to releaseSession.
		return delegate.createSession(creds);
	}

	@Override
	public void releaseSession(Session session) throws Exception {
		delegate.releaseSession(session);
	}

	@Override
	public Statement createStatement(Session session) throws Exception {
		return delegate.createStatement(session);
	}

	@Override
	public SchemaInfo getSchema() throws Exception {
		// Schema and metadata queries below return exactly what the accessor reports; no filtering
		// is added.
		return delegate.getSchema();
	}

	@Override
	public boolean isReadOnly() throws Exception {
		return delegate.isReadOnly();
	}

	@Override
	public TableDef[] getTables() throws Exception {
		return delegate.getTables();
	}

	@Override
	public ColumnDef[] getColumns(String tableName) throws Exception {
		return delegate.getColumns(tableName);
	}

	@Override
	public Argument[] queryColumns(String catalog, String schema, String table,
			String column) throws Exception {
		return delegate.queryColumns(catalog, schema, table, column);
	}

	@Override
	public ForeignKeyInfo[] queryForeignKeys(String catalog, String schema,
			String table) throws Exception {
		return delegate.queryForeignKeys(catalog, schema, table);
	}

	@Override
	public KeyColumnInfo[] queryKeyColumns(String catalog, String schema,
			String table) throws Exception {
		return delegate.queryKeyColumns(catalog, schema, table);
	}

	@Override
	public KeyInfo[] queryKeys(String catalog, String schema, String table)
			throws Exception {
		return delegate.queryKeys(catalog, schema, table);
	}

	@Override
	public KeyInfo[] queryExportedKeys(String catalog, String schema, String table)
			throws Exception {
		return delegate.queryExportedKeys(catalog, schema, table);
	}

	@Override
	public KeyColumnInfo[] queryExportedKeyColumns(String catalog, String schema,
			String table) throws Exception {
		return delegate.queryExportedKeyColumns(catalog, schema, table);
	}

	@Override
	public PrimaryKeyInfo[] queryPrimaryKeys(String catalog, String schema,
			String table) throws Exception {
		return delegate.queryPrimaryKeys(catalog, schema, table);
	}

	@Override
	public TableInfo[] queryTables(String catalog, String schema,
			String table, String[] types) throws Exception {
		return delegate.queryTables(catalog, schema, table, types);
	}

	@Override
	public ResultSource execute(Session session, QueryRequest request, int action) throws Exception {
		// Statement execution is entirely delegated; the action code is passed through unchanged.
		return delegate.execute(session, request, action);
	}

	@Override
	public void flush() throws Exception {
		delegate.flush();
	}

	@Override
	public IndexInfo[] queryIndexes(String catalog, String schema,
			String table, int unique) throws Exception {
		return delegate.queryIndexes(catalog, schema, table, unique);
	}

	@Override
	public Capabilities getUnsupportedOperations() {
		// Builds a new Capabilities on each call, listing five operations that callers should not
		// attempt on this source.
		Capabilities ret = new Capabilities();
		ret.unsupportedOperations = new String[] { "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
		return ret;
	}

	@Override
	public BatchResult executeBatch(ResultSource op, TableRef table, BatchOptions options) throws Exception {
		// The executor is created on the first batch and reused for later batches; it is given
		// this object.
		if (batchExecutor == null) {
			batchExecutor = new DataAccessBatchExecutor(this);
		}
		return batchExecutor.executeBatch(op, table, options);
	}
	
	/**
	 * Created lazily by executeBatch.
	 */
	private BatchExecutor batchExecutor;
}
