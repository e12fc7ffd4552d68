package JalvaNix;

public interface PageProvider {
    void setPage(String page);
}
