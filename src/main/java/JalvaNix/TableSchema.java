package JalvaNix;

import java.util.ArrayList;

public class TableSchema {
    public String keyColumn;

    private final ArrayList<Argument> columns = new ArrayList<Argument>();

    public TableSchema() {
    }

    public TableSchema(Argument[] columns) {
        if (columns != null) {
            for (Argument col : columns) {
                addColumn(col);
            }
        }
    }

    public void addColumn(Argument column) {
        columns.add(column);
    }

    public Argument getColumn(String name) throws PrefixedException {
        Argument col = findColumn(name);
        if (col == null) {
            throw new PrefixedException("TableSchema", "Column not found: " + name);
        }
        return col;
    }

    private Argument findColumn(String name) {
        for (Argument col : columns) {
            if (col.getName() != null && col.getName().equalsIgnoreCase(name)) {
                return col;
            }
        }
        return null;
    }

    public boolean hasColumn(String name) {
        return findColumn(name) != null;
    }

    public Argument getColumnAt(int index) {
        return columns.get(index);
    }

    public String getColumnName(int index) {
        return columns.get(index).getName();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getColumnType(String name) throws PrefixedException {
        Argument col = findColumn(name);
        if (col == null) {
            throw new PrefixedException("TableSchema", "Column not found: " + name);
        }
        return col.getDataType();
    }

    public Argument[] getColumns() {
        return columns.toArray(new Argument[columns.size()]);
    }
}
