package JalvaNix;

public interface DavListener {
    void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
    void fireStatus(String httpVersion, int statusCode, String description);
    void fireError(int errorCode, String description);
    void fireDisconnected(int statusCode, String description);
    void fireHeader(String field, String value);
    void fireRedirect(String location, boolean[] accept);
    void fireConnectionStatus(String connectionEvent, int statusCode, String description);
    void fireLog(int logLevel, String message, String logType);
    void fireStartTransfer(int direction);
    void fireEndTransfer(int direction);
    void fireConnected(int statusCode, String description);
    void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);
    void fireNotification(String event, String text);
    void fireDirList(String name, String modTime, String attributes, long size, String owner, String path);
}
