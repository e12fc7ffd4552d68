package JalvaNix;

public class RecordPair {
    public boolean initializing;
    private final DavFacadeListener listener;
    private final Object owner;
    private boolean active;
    private int mode;
    private String prefix = "";

    public RecordPair(DavFacadeListener listener, Object owner) {
        this.listener = listener;
        this.owner = owner;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String decode(String text) throws CmsException {
        throw new UnsupportedOperationException();
    }
}
