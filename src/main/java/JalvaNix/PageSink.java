package JalvaNix;

public interface PageSink {
    void writePage(RowPage page) throws PrefixedException;
}
