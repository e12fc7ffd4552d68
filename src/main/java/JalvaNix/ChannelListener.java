package JalvaNix;

public interface ChannelListener {
    void onError(int code, String message);
    void onStatus(String host, int port, String message);
    void onData(String host, int port, byte[] data, String requestUrl, String method, String contentType, boolean[] status);
}
