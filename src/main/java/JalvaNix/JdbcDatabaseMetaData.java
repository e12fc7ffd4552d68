package JalvaNix;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

/** The driver's DatabaseMetaData: tables, columns and keys are read from the sys_ tables with SQL. */
class JdbcDatabaseMetaData extends JdbcObject {
    private final JdbcConnection connection;

    JdbcDatabaseMetaData(JdbcConnection connection) {
        this.connection = connection;
    }

    private ResultSource select(String sql) throws Exception {
        return connection.execute(new SqlStatement(sql), null, 1, 0);
    }

    // A JDBC name pattern as a condition: = when it has no %, so that _ in names matches itself
    private static String condition(String column, String pattern) {
        if (pattern == null) {
            return "1 = 1";
        }
        return column + (pattern.indexOf('%') < 0 ? " = " : " LIKE ") + StringUtil.quoteLiteral(pattern);
    }

    private static Argument[] columns(String... names) {
        Argument[] columns = new Argument[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean number = names[i].endsWith(":i");
            String name = number ? names[i].substring(0, names[i].length() - 2) : names[i];
            columns[i] = new Argument(i, null, null, null, name, number ? Types.INTEGER : Types.VARCHAR, 512, 512, 0,
                    0, true, true, false, true, false, false, false, null, null, null);
        }
        return columns;
    }

    private ResultSet resultOf(ResultSource source) throws Exception {
        return new JdbcResultSet(null, source).as(ResultSet.class);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws Exception {
        StringBuilder in = new StringBuilder();
        for (int i = 0; types != null && i < types.length; i++) {
            in.append(i == 0 ? " AND TableType IN (" : ", ").append(StringUtil.quoteLiteral(types[i]));
        }
        return resultOf(select("SELECT CatalogName AS TABLE_CAT, SchemaName AS TABLE_SCHEM, TableName AS TABLE_NAME, "
                + "TableType AS TABLE_TYPE, Description AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, "
                + "NULL AS TYPE_NAME, NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION FROM sys_tables WHERE "
                + condition("TableName", tablePattern) + (in.length() > 0 ? in + ")" : "")
                + " ORDER BY TableType, TableName"));
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws Exception {
        ResultSource source = select("SELECT * FROM sys_tablecolumns WHERE " + condition("TableName", tablePattern)
                + " AND " + condition("ColumnName", columnPattern));
        QueryResult result = new QueryResult(columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
                "DATA_TYPE:i", "TYPE_NAME", "COLUMN_SIZE:i", "BUFFER_LENGTH:i", "DECIMAL_DIGITS:i", "NUM_PREC_RADIX:i",
                "NULLABLE:i", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i", "CHAR_OCTET_LENGTH:i",
                "ORDINAL_POSITION:i", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
                "SOURCE_DATA_TYPE:i", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"));
        // sys_tablecolumns: CatalogName SchemaName TableName ColumnName DataTypeName DataType Length NumericPrecision
        // NumericScale IsNullable Description Ordinal IsAutoIncrement IsGeneratedColumn IsHidden IsReadOnly IsKey
        String table = null;
        int position = 0;
        while (source.next()) {
            Object name = source.getValue(2);
            position = name.equals(table) ? position + 1 : 1;
            table = (String) name;
            boolean nullable = Boolean.TRUE.equals(source.getValue(9));
            result.addRow(new Object[] { source.getValue(0), source.getValue(1), name, source.getValue(3),
                    source.getValue(5), source.getValue(4), source.getValue(6), null, source.getValue(8), 10,
                    nullable ? 1 : 0, source.getValue(10), null, null, null, source.getValue(6), position,
                    nullable ? "YES" : "NO", null, null, null, null, "NO", "NO" });
        }
        source.close();
        return resultOf(result);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws Exception {
        return resultOf(select("SELECT CatalogName AS PROCEDURE_CAT, SchemaName AS PROCEDURE_SCHEM, "
                + "ProcedureName AS PROCEDURE_NAME, NULL AS RESERVED1, NULL AS RESERVED2, NULL AS RESERVED3, "
                + "Description AS REMARKS, " + DatabaseMetaData.procedureReturnsResult + " AS PROCEDURE_TYPE, "
                + "ProcedureName AS SPECIFIC_NAME FROM sys_procedures WHERE "
                + condition("ProcedureName", procedurePattern) + " ORDER BY ProcedureName"));
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws Exception {
        ResultSource source = select("SELECT * FROM sys_procedureparameters WHERE "
                + condition("ProcedureName", procedurePattern) + " AND " + condition("ColumnName", columnPattern));
        QueryResult result = new QueryResult(columns("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
                "COLUMN_NAME", "COLUMN_TYPE:i", "DATA_TYPE:i", "TYPE_NAME", "PRECISION:i", "LENGTH:i", "SCALE:i",
                "RADIX:i", "NULLABLE:i", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE:i", "SQL_DATETIME_SUB:i",
                "CHAR_OCTET_LENGTH:i", "ORDINAL_POSITION:i", "IS_NULLABLE", "SPECIFIC_NAME"));
        // sys_procedureparameters: CatalogName SchemaName ProcedureName ColumnName Direction DataTypeName DataType
        // Length IsNullable IsRequired Description Ordinal
        while (source.next()) {
            boolean nullable = Boolean.TRUE.equals(source.getValue(8));
            result.addRow(new Object[] { source.getValue(0), source.getValue(1), source.getValue(2),
                    source.getValue(3), source.getValue(4), source.getValue(6), source.getValue(5), source.getValue(7),
                    source.getValue(7), null, 10, nullable ? 1 : 0, source.getValue(10), null, null, null,
                    source.getValue(7), source.getValue(11), nullable ? "YES" : "NO", source.getValue(2) });
        }
        source.close();
        return resultOf(result);
    }

    /** The key columns of a table, from sys_keycolumns. */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        ResultSource source = select("SELECT CatalogName, SchemaName, TableName, ColumnName, PrimaryKeyName "
                + "FROM sys_keycolumns WHERE " + condition("TableName", table) + " AND IsKey = 'true'");
        QueryResult result = new QueryResult(columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
                "KEY_SEQ:i", "PK_NAME"));
        for (int seq = 1; source.next(); seq++) {
            result.addRow(new Object[] { source.getValue(0), source.getValue(1), source.getValue(2),
                    source.getValue(3), seq, source.getValue(4) });
        }
        source.close();
        return resultOf(result);
    }

    public ResultSet getSchemas() throws Exception {
        QueryResult result = new QueryResult(columns("TABLE_SCHEM", "TABLE_CATALOG"));
        result.addRow(new Object[] { connection.getSchema(), connection.getCatalog() });
        return resultOf(result);
    }

    public ResultSet getCatalogs() throws Exception {
        QueryResult result = new QueryResult(columns("TABLE_CAT"));
        result.addRow(new Object[] { connection.getCatalog() });
        return resultOf(result);
    }

    public ResultSet getTableTypes() throws Exception {
        QueryResult result = new QueryResult(columns("TABLE_TYPE"));
        result.addRow(new Object[] { "TABLE" });
        result.addRow(new Object[] { "VIEW" });
        return resultOf(result);
    }

    public Connection getConnection() {
        return (Connection) connection.getProxy();
    }

    public String getURL() {
        return connection.getUrl();
    }

    public String getUserName() {
        return connection.getProperty("User");
    }

    public String getDatabaseProductName() {
        return "Couchbase";
    }

    public String getDriverName() {
        return "JalvaNix JDBC driver for Couchbase";
    }

    public String getDriverVersion() {
        return CouchbaseJdbcDriver.MAJOR_VERSION + "." + CouchbaseJdbcDriver.MINOR_VERSION;
    }

    public int getDriverMajorVersion() {
        return CouchbaseJdbcDriver.MAJOR_VERSION;
    }

    public int getDriverMinorVersion() {
        return CouchbaseJdbcDriver.MINOR_VERSION;
    }

    public int getJDBCMajorVersion() {
        return 4;
    }

    public int getJDBCMinorVersion() {
        return 2;
    }

    public String getIdentifierQuoteString() {
        return "`";
    }

    public String getSearchStringEscape() {
        return "\\";
    }

    public String getCatalogSeparator() {
        return ".";
    }

    public String getCatalogTerm() {
        return "catalog";
    }

    public String getSchemaTerm() {
        return "schema";
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean supportsTransactions() {
        return false;
    }
}
