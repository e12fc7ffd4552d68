package JalvaNix;

public final class TableFilter {
    private TableFilter() {
    }

    // The system and #TEMP tables have no keys or columns of their own to list
    public static boolean isExcluded(String tableName) {
        return TableNames.isSystemTable(tableName) || TableNames.isTempTable(tableName);
    }
}
