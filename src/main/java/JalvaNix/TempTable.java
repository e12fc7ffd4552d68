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

    public void addRow(Vector<Object> row) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getColumnCount() {
        throw new UnsupportedOperationException();
    }

    public int indexOf(String column) {
        throw new UnsupportedOperationException();
    }

    public Argument[] getColumns() {
        throw new UnsupportedOperationException();
    }
}
