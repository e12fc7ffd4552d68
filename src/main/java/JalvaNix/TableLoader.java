package JalvaNix;

public class TableLoader {

    public TableCursor list(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }
}
