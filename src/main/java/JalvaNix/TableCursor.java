package JalvaNix;

public class TableCursor {

    public boolean next() throws Exception {
        throw new UnsupportedOperationException();
    }
}
