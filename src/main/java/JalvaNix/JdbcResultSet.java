package JalvaNix;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/** A forward-only ResultSet over the rows of a ResultSource; columns count from 1. */
class JdbcResultSet extends JdbcObject {
    private final JdbcObject statement;
    private final ResultSource source;
    private final Argument[] columns;
    private boolean wasNull;
    private boolean closed;
    private int row;

    JdbcResultSet(JdbcObject statement, ResultSource source) throws Exception {
        this.statement = statement;
        this.source = source;
        this.columns = source.getColumns();
    }

    public boolean next() throws Exception {
        if (closed || !source.next()) {
            row = 0;
            return false;
        }
        row++;
        return true;
    }

    public void close() throws Exception {
        if (!closed) {
            closed = true;
            source.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    ResultSource getSource() {
        return source;
    }

    public int getRow() {
        return row;
    }

    public Statement getStatement() {
        return statement == null ? null : (Statement) statement.getProxy();
    }

    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    public int getFetchSize() {
        return 0;
    }

    public void setFetchSize(int rows) {
    }

    public ResultSetMetaData getMetaData() {
        return new MetaData(columns).as(ResultSetMetaData.class);
    }

    public int findColumn(String name) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        throw new SQLException("The column " + name + " is not in the result.");
    }

    private Object value(int index, int type) throws Exception {
        if (index < 1 || index > columns.length) {
            throw new SQLException("The column index " + index + " is out of range.");
        }
        Object value = source.getValue(index - 1, type);
        wasNull = value == null;
        return value;
    }

    public boolean wasNull() {
        return wasNull;
    }

    public Object getObject(int index) throws Exception {
        return value(index, columns[index - 1].getDataType());
    }

    public String getString(int index) throws Exception {
        Object value = value(index, Types.VARCHAR);
        return value == null ? null : value.toString();
    }

    private Number number(int index, int type) throws Exception {
        Object value = value(index, type);
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        throw new SQLException("The value '" + value + "' of column " + index + " is not a number.");
    }

    public int getInt(int index) throws Exception {
        Number value = number(index, Types.INTEGER);
        return value == null ? 0 : value.intValue();
    }

    public long getLong(int index) throws Exception {
        Number value = number(index, Types.BIGINT);
        return value == null ? 0 : value.longValue();
    }

    public short getShort(int index) throws Exception {
        return (short) getInt(index);
    }

    public double getDouble(int index) throws Exception {
        Number value = number(index, Types.DOUBLE);
        return value == null ? 0 : value.doubleValue();
    }

    public float getFloat(int index) throws Exception {
        return (float) getDouble(index);
    }

    public BigDecimal getBigDecimal(int index) throws Exception {
        Number value = number(index, Types.DECIMAL);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(int index) throws Exception {
        Object value = value(index, Types.BOOLEAN);
        return value instanceof Boolean ? (Boolean) value
                : value instanceof Number ? ((Number) value).doubleValue() != 0 : "1".equals(value);
    }

    public Timestamp getTimestamp(int index) throws Exception {
        Object value = value(index, Types.TIMESTAMP);
        if (value != null && !(value instanceof Timestamp)) {
            throw new SQLException("The value '" + value + "' of column " + index + " is not a timestamp.");
        }
        return (Timestamp) value;
    }

    public java.sql.Date getDate(int index) throws Exception {
        Timestamp value = getTimestamp(index);
        return value == null ? null : new java.sql.Date(value.getTime());
    }

    public Object getObject(String name) throws Exception {
        return getObject(findColumn(name));
    }

    public String getString(String name) throws Exception {
        return getString(findColumn(name));
    }

    public int getInt(String name) throws Exception {
        return getInt(findColumn(name));
    }

    public long getLong(String name) throws Exception {
        return getLong(findColumn(name));
    }

    public short getShort(String name) throws Exception {
        return getShort(findColumn(name));
    }

    public double getDouble(String name) throws Exception {
        return getDouble(findColumn(name));
    }

    public float getFloat(String name) throws Exception {
        return getFloat(findColumn(name));
    }

    public BigDecimal getBigDecimal(String name) throws Exception {
        return getBigDecimal(findColumn(name));
    }

    public boolean getBoolean(String name) throws Exception {
        return getBoolean(findColumn(name));
    }

    public Timestamp getTimestamp(String name) throws Exception {
        return getTimestamp(findColumn(name));
    }

    public java.sql.Date getDate(String name) throws Exception {
        return getDate(findColumn(name));
    }

    /** The columns of a result. */
    static class MetaData extends JdbcObject {
        private final Argument[] columns;

        MetaData(Argument[] columns) {
            this.columns = columns;
        }

        private Argument column(int index) throws SQLException {
            if (index < 1 || index > columns.length) {
                throw new SQLException("The column index " + index + " is out of range.");
            }
            return columns[index - 1];
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int index) throws SQLException {
            return column(index).getName();
        }

        public String getColumnLabel(int index) throws SQLException {
            return column(index).getName();
        }

        public int getColumnType(int index) throws SQLException {
            int type = column(index).getDataType();
            return type == -99 ? Types.VARCHAR : type;
        }

        public String getColumnTypeName(int index) throws SQLException {
            return TypeUtil.typeName(getColumnType(index));
        }

        public String getColumnClassName(int index) throws SQLException {
            switch (getColumnType(index)) {
                case Types.INTEGER:
                    return Integer.class.getName();
                case Types.BIGINT:
                    return Long.class.getName();
                case Types.DOUBLE:
                    return Double.class.getName();
                case Types.DECIMAL:
                    return BigDecimal.class.getName();
                case Types.BOOLEAN:
                    return Boolean.class.getName();
                case Types.TIMESTAMP:
                    return Timestamp.class.getName();
                default:
                    return String.class.getName();
            }
        }

        public String getTableName(int index) throws SQLException {
            return StringUtil.defaultIfNull(column(index).getTableName(), "");
        }

        public String getSchemaName(int index) {
            return "";
        }

        public String getCatalogName(int index) {
            return "";
        }

        public int isNullable(int index) {
            return ResultSetMetaData.columnNullableUnknown;
        }

        public int getPrecision(int index) throws SQLException {
            return column(index).getColumnSize();
        }

        public int getScale(int index) throws SQLException {
            return column(index).getScale();
        }

        public int getColumnDisplaySize(int index) throws SQLException {
            return column(index).getColumnSize();
        }

        public boolean isAutoIncrement(int index) {
            return false;
        }

        public boolean isCaseSensitive(int index) {
            return true;
        }

        public boolean isSearchable(int index) {
            return true;
        }

        public boolean isCurrency(int index) {
            return false;
        }

        public boolean isSigned(int index) throws SQLException {
            int type = getColumnType(index);
            return type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.DECIMAL;
        }

        public boolean isReadOnly(int index) {
            return true;
        }

        public boolean isWritable(int index) {
            return false;
        }

        public boolean isDefinitelyWritable(int index) {
            return false;
        }
    }
}
