package JalvaNix;

public class TableUtils {
    public static Expression toColumnDefinition(Argument column) {
        throw new UnsupportedOperationException();
    }

    public static void dropTable(Driver driver, TableRef table, boolean ifExists) throws Exception {
        throw new UnsupportedOperationException();
    }
}
