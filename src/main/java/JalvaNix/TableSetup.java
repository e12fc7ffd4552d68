package JalvaNix;

public class TableSetup {
    public static void prepareTable(Session session, TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void createTable(Session session, TableRef table, Argument[] columns, Object keys, Object indexes, BatchOptions options) throws Exception {
        throw new UnsupportedOperationException();
    }
}
