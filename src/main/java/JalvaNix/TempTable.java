package JalvaNix;

import java.util.Vector;

public class TempTable {
    public boolean active;

    private boolean error;
    private Vector<AttributeItem> rows = new Vector<AttributeItem>();

    public boolean hasError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Adds script rows; the first is the header (the columns item), which is kept first.
     */
    public void insert(ODataRequest request, Vector rows) throws PrefixedException {
        this.rows.addAll(this.rows.isEmpty() ? rows : rows.subList(1, rows.size()));
    }

    public Vector<AttributeItem> getRows() {
        return rows;
    }

    // the rows a #TEMP table of the driver holds, a value per column (TempTableLoader)
    private final Vector<String> columns = new Vector<String>();
    private final Vector<Vector<Object>> values = new Vector<Vector<Object>>();

    /** Adds the columns the table does not have yet. */
    public synchronized void addColumns(Iterable<String> names) {
        for (String name : names) {
            if (indexOf(name) < 0) {
                columns.add(name);
            }
        }
    }

    public synchronized void addRow(Vector<Object> row) throws Exception {
        values.add(row);
    }

    public Vector<Vector<Object>> getValues() {
        return values;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    public Argument[] getColumns() {
        Argument[] list = new Argument[columns.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new Argument(i, null, null, null, null, columns.get(i), columns.get(i), java.sql.Types.VARCHAR,
                    "string", 2000, 0, 0, true, false, false, true, false, false, false, null, null, null);
        }
        return list;
    }
}
