package JalvaNix;

import java.util.Vector;

public class SavedFeedStore {
    public static final int DEFAULT_MODE = 0;
    public static final int DISK_TYPE = 1;

    public String feedKey;
    public int saveMode;
    public int feedType;
    private String context;
    private Vector feed;

    public SavedFeedStore(String context, String feedKey) {
        this.context = context;
        this.feedKey = feedKey;
    }

    /**
     * Reads the feed saved on disk under the key, in the context's directory.
     */
    public void load(ODataRequest request) throws PrefixedException {
        java.io.File file = context == null || context.length() == 0 ? new java.io.File(feedKey)
                : new java.io.File(context, feedKey);
        FeedHandler handler = new FeedHandler(null);
        handler.append(XmlEscaper.readFile((RequestContext) null, file.getPath()));
        feed = handler.getFeed();
    }

    public Vector getFeed() {
        return feed;
    }
}
