package JalvaNix;

public class QuerySettings {
    private int pageSize;
    private int fetchMode;

    public QuerySettings(int pageSize, int fetchMode) {
        this.pageSize = pageSize;
        this.fetchMode = fetchMode;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getFetchMode() {
        return fetchMode;
    }
}
