package JalvaNix;

public class FetchSettings {
    protected int fetchSize;

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }
}
