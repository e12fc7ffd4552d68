package JalvaNix;

import java.io.ByteArrayOutputStream;

/** Fetches a WebDAV resource (the prefix followed by the text given) and hands its status and bytes to the listener. */
public class RecordPair extends HttpComponent {
    public boolean initializing;
    private final DavFacadeListener listener;
    private boolean active;
    private int mode;
    private String prefix = "";

    public RecordPair(DavFacadeListener listener, Object owner) {
        super(listener, owner);
        this.listener = listener;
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        setOutputStream(out);
        send(prefix + text, 1, EMPTY_BYTES, 0, true);
        return CmsUtil.toText(out.toByteArray());
    }

    @Override
    public void onStatus(String httpVersion, int statusCode, String description, String headers) {
        listener.onStatus(statusCode, description);
    }

    @Override
    public void onTransfer(int direction, long bytesTransferred, byte[] text) {
        listener.onBytes(text);
    }
}
