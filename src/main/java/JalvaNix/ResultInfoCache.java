package JalvaNix;

public class ResultInfoCache {
    public boolean contains(String tableName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void create() throws Exception {
        throw new UnsupportedOperationException();
    }
}
