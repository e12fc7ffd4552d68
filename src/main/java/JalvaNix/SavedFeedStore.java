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

    public void load(ODataRequest request) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public Vector getFeed() {
        return feed;
    }
}
