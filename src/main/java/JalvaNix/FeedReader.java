package JalvaNix;

public interface FeedReader {
    void read(ODataRequest context, boolean restart) throws PrefixedException;
}
