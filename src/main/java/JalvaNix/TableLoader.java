package JalvaNix;

import java.util.Vector;

/** Opens the rows of a connection's #TEMP table. */
public class TableLoader {
    private final ResultWriter tables;

    public TableLoader(ResultWriter tables) {
        this.tables = tables;
    }

    public TableCursor list(TableRef table) throws Exception {
        TempTable temp = tables.getTable(table.getName(), false);
        QueryResult rows = new QueryResult(temp.getColumns());
        for (Vector<Object> row : temp.getValues()) {
            rows.addRow(row.toArray());
        }
        return new TableCursor(rows);
    }
}
