package JalvaNix;

public interface ChannelSettings {
    int getMode();
    int getTimeout();
    String getRemoteHost();
    int getRemotePort();
    String getLocalHost();
    int getLocalPort();
    void onDataReceived(byte[] content, String host, int port);
}
