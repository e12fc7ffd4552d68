package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The tables that CREATE TABLE catalogued on the connection (its MetadataStore): listed with the tables the source
 * gives, and their columns as declared.
 */
class CreatedTables implements MetadataStore {
    private final ArrayList<TableInfo> tables = new ArrayList<TableInfo>();
    private final Hashtable<String, Argument[]> columns = new Hashtable<String, Argument[]>();

    public synchronized void addTable(TableInfo table) {
        tables.removeIf(t -> t.getName().equalsIgnoreCase(table.getName()));
        tables.add(table);
    }

    public synchronized void setTableColumns(TableRef table, Argument[] columns) {
        this.columns.put(table.getName().toLowerCase(), columns);
    }

    public synchronized void dropTable(String name) {
        tables.removeIf(t -> t.getName().equalsIgnoreCase(name));
        columns.remove(name.toLowerCase());
    }

    /** The tables listed, then the created ones that are not among them. */
    synchronized TableInfo[] addTo(TableInfo[] listed) {
        ArrayList<TableInfo> all = new ArrayList<TableInfo>(java.util.Arrays.asList(listed));
        for (TableInfo table : tables) {
            if (all.stream().noneMatch(t -> t.getName().equalsIgnoreCase(table.getName()))) {
                all.add(table);
            }
        }
        return all.toArray(new TableInfo[all.size()]);
    }

    /** The declared columns of a created table, else null. */
    Argument[] getColumns(String table) {
        return columns.get(table.toLowerCase());
    }
}
