package JalvaNix;

public class MimeBase implements Cloneable {
    protected static final byte[] DEFAULT_CONTENT = new byte[0];
    protected static final byte[] EMPTY_CONTENT = new byte[0];

    public String getCharset() {
        return "";
    }
}
