package JalvaNix;

import java.util.List;
import java.util.Vector;

public class ResultWriter {
    public static final String ROW_MARKER = "row";

    public BatchRowReader getKeys(TableRef table) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void drop(TableRef table) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void writeRow(String marker, Vector row) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public List getFolders() {
        throw new UnsupportedOperationException();
    }
}
