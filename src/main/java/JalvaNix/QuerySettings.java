package JalvaNix;

public class QuerySettings {
    private int pageSize;
    private int fetchMode;

    public int getPageSize() {
        return pageSize;
    }

    public int getFetchMode() {
        return fetchMode;
    }
}
