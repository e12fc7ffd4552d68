package JalvaNix;

public interface ChannelEvents {
    boolean isControlActive();
    void setControlActive(boolean active);
    void writeFramed(byte[] content) throws CmsException;
    void receiveFrame(byte[] frame, boolean broadcast);
    void reportError(int code, String message);
    void reportStatus(String message);
    void reportData(byte[] data, String requestUrl, String method, String contentType, boolean[] status);
    void beginSession();
    void endSession();
    void abortTransfer();
}
