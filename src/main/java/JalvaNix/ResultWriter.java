package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The #TEMP tables of a connection, by name without regard to case, and the status rows that a bulk statement
 * writes: one per document, with the columns of getStatusColumns().
 */
public class ResultWriter {
    public static final String ROW_MARKER = "row";

    private final Map<String, TempTable> tables = new TreeMap<String, TempTable>(String.CASE_INSENSITIVE_ORDER);
    private final List<Vector> rows = new ArrayList<Vector>();

    /** The temp table of the name; with create, an empty one is made when there is none. */
    public synchronized TempTable getTable(String name, boolean create) {
        TempTable table = tables.get(name);
        if (table == null && create) {
            table = new TempTable();
            tables.put(name, table);
        }
        return table;
    }

    /** The rows of a temp table, read as text. */
    public BatchRowReader getKeys(TableRef table) throws PrefixedException {
        final TempTable temp = getTable(table.getName(), false);
        if (temp == null) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL).code(393220)
                    .message("The #TEMP table " + table.getName() + " does not exist").build());
        }
        final List<Vector<Object>> values = temp.getValues();
        return new BatchRowReader() {
            private int row = -1;

            public boolean next() {
                return ++row < values.size();
            }

            public boolean hasValue(int index) {
                return index >= 0 && index < values.get(row).size() && values.get(row).get(index) != null;
            }

            public String getString(int index) {
                return hasValue(index) ? values.get(row).get(index).toString() : null;
            }

            public int indexOf(String column) {
                return temp.indexOf(column);
            }

            public int getCount() {
                return values.size();
            }
        };
    }

    public synchronized void drop(TableRef table) throws PrefixedException {
        tables.remove(table.getName());
    }

    public synchronized void writeRow(String marker, Vector row) throws PrefixedException {
        rows.add(row);
    }

    /** The status rows written since the last call. */
    public synchronized List<Vector> takeRows() {
        List<Vector> taken = new ArrayList<Vector>(rows);
        rows.clear();
        return taken;
    }

    /** The columns of a status row. */
    public List getStatusColumns() {
        List<Argument> columns = new ArrayList<Argument>();
        for (String name : Arrays.asList("Success", "Code", "Message", "Detail", "RowsAffected", "Id")) {
            columns.add(new Argument(columns.size(), null, null, "status", null, name, name, java.sql.Types.VARCHAR,
                    "string", 2000, 0, 0, true, true, false, true, false, false, false, null, null, null));
        }
        return columns;
    }
}
