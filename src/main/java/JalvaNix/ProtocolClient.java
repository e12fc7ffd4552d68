package JalvaNix;

public class ProtocolClient {
    protected final Object owner;
    protected final Object settings;
    private String protocol = "";
    private int mode;
    private boolean secure;

    public ProtocolClient(Object owner, Object settings) {
        this.owner = owner;
        this.settings = settings;
    }

    public void drainPending() {
        throw new UnsupportedOperationException();
    }

    public void notifyFailure(int code, String message) {
    }

    public void notifyWarning(int code, String message) {
    }

    public void notifyInfo(int code, String message) {
    }

    public void notifyComplete() {
    }

    public void notifyStatus(String status) {
    }

    protected void deliverPayload(int index, byte[] payload, boolean eof, boolean success) {
    }

    public void notifyRequest(String method, int status, String contentEncoding, String data) {
    }

    public void deliverMessage(byte[] payload, String contentEncoding, String contentType, String topic, boolean[] topicDivisions) {
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
