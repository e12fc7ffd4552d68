package JalvaNix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The rows of a result, read forward. They are held a page at a time: fetch() brings the next page when there is one.
 * Values are kept as they came (text from Couchbase) and converted to their column's type when read.
 */
public class QueryResult implements ResultSource {
    protected Argument[] columns;
    protected final ArrayList<Object[]> rows = new ArrayList<Object[]>();
    private int position = -1;
    private int count;
    private boolean closed;
    // for a statement that changes rows: how many it changed (-1 for a query), and the rows it gives back
    protected int updateCount = -1;
    protected QueryResult generatedKeys;

    public QueryResult(Argument[] columns) {
        this.columns = columns;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    /** Loads the next page of rows; false when there is none. */
    protected boolean fetch() throws Exception {
        return false;
    }

    public boolean hasRows() throws Exception {
        return !closed && position + 1 < rows.size();
    }

    public boolean next() throws Exception {
        while (position + 1 >= rows.size()) {
            rows.clear();
            position = -1;
            if (closed || !fetch()) {
                return false;
            }
        }
        position++;
        count++;
        return true;
    }

    public boolean isNullAt(int index) throws Exception {
        return getValue(index) == null;
    }

    public void close() throws Exception {
        closed = true;
        rows.clear();
        position = -1;
    }

    public boolean isClosed() {
        return closed;
    }

    public Argument[] getColumns() {
        return columns;
    }

    /** The value of the current row's column (from 0), converted to the column's type. */
    public Object getValue(int index) throws Exception {
        return getValue(index, columns[index].getDataType());
    }

    public Object getValue(int index, int type) throws Exception {
        if (position < 0 || position >= rows.size()) {
            throw new PrefixedException("ResultSet", "There is no current row.");
        }
        Object[] row = rows.get(position);
        return convert(index < row.length ? row[index] : null, type);
    }

    public int getColumnCount() {
        return columns.length;
    }

    public int getRowCount() {
        return count;
    }

    public void setListener(RowListener listener) {
    }

    /** A value as the SQL type gives; text that does not read as that type stays text. */
    public static Object convert(Object value, int type) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        try {
            switch (type) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    long n = Long.parseLong(text);
                    return n == (int) n ? (Object) Integer.valueOf((int) n) : (Object) Long.valueOf(n);
                case Types.BIGINT:
                    return Long.valueOf(text);
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return Double.valueOf(text);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return new BigDecimal(text);
                case Types.BOOLEAN:
                case Types.BIT:
                    return text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : value;
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    try {
                        return java.sql.Timestamp.from(java.time.OffsetDateTime.parse(text).toInstant());
                    } catch (RuntimeException e) {
                        return java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text.replace('T', ' '));
                    }
                case Types.DATE:
                    return java.sql.Date.valueOf(text.substring(0, 10));
                case Types.TIME:
                    return java.sql.Time.valueOf(text);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public QueryResult getGeneratedKeys() {
        return generatedKeys;
    }
}
