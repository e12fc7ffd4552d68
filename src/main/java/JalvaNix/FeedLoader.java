package JalvaNix;

public interface FeedLoader {
    void loadFeedInto(ODataRequest context, boolean reset) throws PrefixedException;
}
