package JalvaNix;

public class StatusRow {
    public Object[] values;
    private final Argument[] columns;
    private BaseStatusTable table;
    private ResultRow sourceRow;

    public StatusRow(Argument[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public void setTable(BaseStatusTable table) {
        this.table = table;
    }

    public void setSourceRow(ResultRow sourceRow) {
        this.sourceRow = sourceRow;
    }

    public Object getValue(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (StringUtil.equalsIgnoreCase(columns[i].getName(), name)) {
                return values[i];
            }
        }
        return null;
    }
}
