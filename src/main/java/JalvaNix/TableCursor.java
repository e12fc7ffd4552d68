package JalvaNix;

/** The rows opened for a table. */
public class TableCursor {
    private final ResultSource rows;

    public TableCursor(ResultSource rows) {
        this.rows = rows;
    }

    public boolean next() throws Exception {
        return rows.next();
    }
}
