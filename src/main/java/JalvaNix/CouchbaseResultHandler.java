package JalvaNix;

import java.util.HashMap;

public class CouchbaseResultHandler {
    private ResultStreamHandler owner;
    private String documentAttribute;
    private HashMap<String, String> columnNameMap;

    public CouchbaseResultHandler(ResultStreamHandler owner, String documentAttribute, HashMap<String, String> columnNameMap) {
        this.owner = owner;
        this.documentAttribute = documentAttribute;
        this.columnNameMap = columnNameMap;
    }

    public void write(char[] data, int offset, int length) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void flush() throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
