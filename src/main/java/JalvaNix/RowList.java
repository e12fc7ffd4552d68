package JalvaNix;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Rows held in memory: a JDBC result read whole, or rows a source hands over. */
public class RowList implements ResultSource {
    private final Argument[] columns;
    private final List<Object[]> rows;
    private int position = -1;
    private RowListener listener;

    public RowList(Argument[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public static RowList read(ResultSet results) throws SQLException {
        ResultSetMetaData meta = results.getMetaData();
        Argument[] columns = new Argument[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = Argument.create(meta.getColumnLabel(i + 1), meta.getColumnType(i + 1), 0,
                    meta.getPrecision(i + 1), meta.getColumnDisplaySize(i + 1), null);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        while (results.next()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = results.getObject(i + 1);
            }
            rows.add(row);
        }
        results.close();
        return new RowList(columns, rows);
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    public boolean next() {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    public boolean isNullAt(int index) {
        return getValue(index) == null;
    }

    public void close() {
    }

    public Argument[] getColumns() {
        return columns;
    }

    public Object getValue(int index) {
        return rows.get(position)[index];
    }

    public Object getValue(int index, int type) throws Exception {
        return ValueConversion.convert(getValue(index), type);
    }

    public int getColumnCount() {
        return columns.length;
    }

    public int getRowCount() {
        return rows.size();
    }

    public void setListener(RowListener listener) {
        this.listener = listener;
    }
}
