package JalvaNix;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A Statement, or a PreparedStatement whose ? parameters are bound by SqlParamBinder on the way to the server.
 * The text goes through MetadataQueryRewriter first, so that store-schema queries read the sys_ tables.
 */
class JdbcStatement extends JdbcObject {
    private final JdbcConnection connection;
    private final String sql;
    private final ParameterList parameters = new ParameterList();
    private ResultSet resultSet;
    private int maxRows;
    private int fetchSize;
    private boolean closed;

    JdbcStatement(JdbcConnection connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    private JdbcResultSet run(String text, int flags) throws Exception {
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
        closeResult();
        String rewritten = new MetadataQueryRewriter(connection).rewriteQuery(text);
        ParameterList bound = new ParameterList();
        bound.addAll(parameters);
        return new JdbcResultSet(this, connection.execute(new SqlStatement(rewritten), bound, flags, maxRows));
    }

    private void closeResult() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    public ResultSet executeQuery(String text) throws Exception {
        resultSet = run(text, 1).as(ResultSet.class);
        return resultSet;
    }

    public boolean execute(String text) throws Exception {
        executeQuery(text);
        return true;
    }

    public ResultSet executeQuery() throws Exception {
        return executeQuery(sql);
    }

    public boolean execute() throws Exception {
        return execute(sql);
    }

    /** The columns of the prepared statement's result, from a describe-only run. */
    public ResultSetMetaData getMetaData() throws Exception {
        JdbcResultSet described = run(sql, 1 | CommandBehavior.SCHEMA_ONLY);
        described.close();
        return described.getMetaData();
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public int getUpdateCount() {
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        closeResult();
        return false;
    }

    public void close() throws SQLException {
        closeResult();
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public Connection getConnection() {
        return (Connection) connection.getProxy();
    }

    public void setMaxRows(int max) {
        maxRows = max;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setFetchSize(int rows) {
        fetchSize = rows;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    // parameters, named 1, 2, ... as SqlParamBinder numbers the ? markers

    private void bind(int index, int type, Object value) {
        String name = String.valueOf(index);
        parameters.removeIf(p -> p.getName().equals(name));
        parameters.add(new Parameter(name, type, value));
    }

    public void setString(int index, String value) {
        bind(index, Types.VARCHAR, value);
    }

    public void setInt(int index, int value) {
        bind(index, Types.INTEGER, value);
    }

    public void setLong(int index, long value) {
        bind(index, Types.BIGINT, value);
    }

    public void setDouble(int index, double value) {
        bind(index, Types.DOUBLE, value);
    }

    public void setBigDecimal(int index, BigDecimal value) {
        bind(index, Types.DOUBLE, value == null ? null : value.toPlainString());
    }

    public void setBoolean(int index, boolean value) {
        bind(index, Types.BOOLEAN, value);
    }

    public void setTimestamp(int index, Timestamp value) {
        bind(index, Types.TIMESTAMP, value == null ? null : value.toInstant().toString());
    }

    public void setNull(int index, int type) {
        bind(index, type, null);
    }

    public void setObject(int index, Object value) {
        int type = value instanceof Integer || value instanceof Short || value instanceof Byte ? Types.INTEGER
                : value instanceof Long ? Types.BIGINT
                : value instanceof Number ? Types.DOUBLE
                : value instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
        bind(index, type, value instanceof Timestamp ? ((Timestamp) value).toInstant().toString() : value);
    }

    public void clearParameters() {
        parameters.clear();
    }
}
