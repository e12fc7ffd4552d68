package JalvaNix;

public final class TableFilter {
    private TableFilter() {
    }

    public static boolean isExcluded(String tableName) {
        throw new UnsupportedOperationException();
    }
}
