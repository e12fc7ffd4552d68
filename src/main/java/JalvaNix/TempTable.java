package JalvaNix;

import java.util.Vector;

public class TempTable {
    public boolean active;

    public boolean hasError() {
        throw new UnsupportedOperationException();
    }

    public void insert(ODataRequest request, Vector rows) throws PrefixedException {
        throw new UnsupportedOperationException();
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
