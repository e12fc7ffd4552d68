package JalvaNix;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public abstract class JdbcDialect {
    protected DialectContext context;
    protected Features features;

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
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    protected Features createFeatures() {
        throw new UnsupportedOperationException();
    }

    public DriverConfig configureDefaults() {
        return new DriverConfig();
    }

    public TypeMapping getTypeMapping() {
        throw new UnsupportedOperationException();
    }

    public DialectParameters getDialectParameters() {
        throw new UnsupportedOperationException();
    }

    protected Vector getTypeInfo() throws SQLException {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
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

    public String rewrite(QueryNode2 node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Argument[] getTableColumns(String catalog, String schema, String table, String column) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Argument[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        throw new UnsupportedOperationException();
    }

    public TableCursor open(ResultSource iterator, TableRef table, OpenOptions options) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void ensureExists(TableRef table, boolean recursive) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource executeQuery(QueryRequest request, ParameterList parameters, int timeout) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void log(int level, LogCategory topic, String format, Object... args) {
        throw new UnsupportedOperationException();
    }
}
