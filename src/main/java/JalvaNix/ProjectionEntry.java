package JalvaNix;

public class ProjectionEntry {
    public boolean qualified;
    public String table;
    public String columnName;
    public int typeOverride;

    public ProjectionEntry(boolean qualified, String table, String columnName, int typeOverride) {
        this.qualified = qualified;
        this.table = table;
        this.columnName = columnName;
        this.typeOverride = typeOverride;
    }

    public String getLookupName() {
        return qualified && table != null ? table + "." + columnName : columnName;
    }
}
