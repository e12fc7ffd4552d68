package JalvaNix;

public final class TableSchemaReader {
    private TableSchemaReader() {
    }

    public static ColumnDescriptor[] readColumns(Session session, String table, String alias, String schema,
            boolean includeHidden, boolean failIfMissing) throws Exception {
        throw new UnsupportedOperationException();
    }
}
