package JalvaNix;

public class DavResponseParser {
    private final DavResource resource;
    private final Object owner;

    public DavResponseParser(DavResource resource, Object owner) {
        this.resource = resource;
        this.owner = owner;
    }

    public void cancel() {
        throw new UnsupportedOperationException();
    }

    public void parse(String text) throws CmsException {
        throw new UnsupportedOperationException();
    }
}
