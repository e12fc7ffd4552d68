package JalvaNix;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public abstract class JdbcDialect {
    protected DialectContext context;
    protected Features features;
    private DialectParameters parameters;

    public static class Features {
        public boolean alterationsDisabled;
        public String[] disabledStatements = new String[0];
        public boolean temporariesAllowed;
        public boolean columnCompressionDisabled;
    }

    protected JdbcDialect() {
    }

    protected JdbcDialect(DialectContext context) {
        this.context = context;
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public String getDriverName() {
        throw new UnsupportedOperationException();
    }

    public String getProviderName() {
        return getDisplayName();
    }

    public String getDriverClassName() {
        throw new UnsupportedOperationException();
    }

    public String getVersion() throws Exception {
        throw new UnsupportedOperationException();
    }

    public JdbcDialect copy() {
        throw new UnsupportedOperationException();
    }

    protected void configure(boolean forConnection) throws Exception {
        features = createFeatures();
    }

    protected Features createFeatures() {
        // a copy of the features in force, so that a dialect changes its own
        Features copy = new Features();
        if (features != null) {
            copy.alterationsDisabled = features.alterationsDisabled;
            copy.disabledStatements = features.disabledStatements.clone();
            copy.temporariesAllowed = features.temporariesAllowed;
            copy.columnCompressionDisabled = features.columnCompressionDisabled;
        }
        return copy;
    }

    public DriverConfig configureDefaults() {
        return new DriverConfig();
    }

    public TypeMapping getTypeMapping() {
        throw new UnsupportedOperationException();
    }

    public DialectParameters getDialectParameters() {
        if (parameters == null) {
            parameters = new DialectParameters();
        }
        return parameters;
    }

    protected Vector getTypeInfo() throws SQLException {
        // no types of its own
        return new Vector();
    }

    public TableSchema getDefaultTable() {
        return null;
    }

    public String getParameterMarker() {
        return "?";
    }

    public String getParamPattern() {
        throw new UnsupportedOperationException();
    }

    public String getLiteralFormat() {
        return "'%s'";
    }

    public String getSchemaSeparator(boolean escaped) throws Exception {
        return ".";
    }

    public boolean supportsNativeLimit() {
        return false;
    }

    public boolean supportsSelectForUpdate() {
        return false;
    }

    public boolean supportsSequences() {
        return false;
    }

    public boolean supportsReturningKeys() {
        return false;
    }

    public boolean supportsBulkInsert() {
        return false;
    }

    public boolean supportsSchemas() {
        return false;
    }

    public boolean supportsParameters() {
        return false;
    }

    public int normalizeIndex(int index) {
        return index;
    }

    public int mapSqlType(int type) {
        return type;
    }

    public Object convertValue(Object value, int type) throws SQLException {
        return value;
    }

    public String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public String formatLiteral(String value) {
        throw new UnsupportedOperationException();
    }

    public String formatQuery(SqlStatement statement) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String buildSelectSql(SqlStatement statement) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String buildMergeSql(String target, String source, List<String> columns, int[] keyIndexes) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String rewrite(ParsedStatement node) throws Exception {
        return QueryOptions.create().format(node);
    }

    public Argument[] getTableColumns(String catalog, String schema, String table, String column) throws Exception {
        return getColumns(catalog, schema, table, column);
    }

    public Argument[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        return CdataDataAccess.columnsOf(context.getConnection().getMetaData(), catalog, schema, table, column);
    }

    public TableCursor open(ResultSource iterator, TableRef table, OpenOptions options) throws Exception {
        // the table must be there
        if (getTableColumns(table.getCatalog(), table.getSchema(), table.getName(), null).length == 0) {
            throw ErrorWrapper.create(ErrorCategory.METADATA, "The table {0} does not exist.", table.getDisplayName());
        }
        return new TableCursor(iterator);
    }

    public void ensureExists(TableRef table, boolean recursive) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource executeQuery(QueryRequest request, ParameterList parameters, int timeout) throws Exception {
        Session session = new Session(context.getConnection());
        PreparedCommand command = session.prepare(request);
        try {
            return session.execute(command, parameters, timeout);
        } finally {
            command.close();
        }
    }

    public void log(int level, LogCategory topic, String format, Object... args) {
        if (context != null && context.getLogger() != null) {
            context.getLogger().log(level, topic, format, args);
        }
    }
}
