package JalvaNix;

public class TransportComponent {
    protected final Object parent;
    protected final Object owner;
    private boolean secureMode;
    private int timeout;
    private int sendOffset;
    private boolean connected;
    private String localHost = "";
    private int localPort;
    private String remoteHost = "";
    private int remotePort;

    public TransportComponent(Object parent, Object owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSendOffset(int sendOffset) {
        this.sendOffset = sendOffset;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setLocalBinding(String host) {
        this.localHost = host;
    }

    public void setLocalBinding(int port) {
        this.localPort = port;
    }

    public void setRemoteHost(String host) {
        this.remoteHost = host;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int port) {
        this.remotePort = port;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteAddress() {
        throw new UnsupportedOperationException();
    }

    public void send(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    public void setConnected(boolean connect) {
        throw new UnsupportedOperationException();
    }

    public void setReceiveState(boolean paused, boolean flush) {
        throw new UnsupportedOperationException();
    }

    public void startSession() {
        throw new UnsupportedOperationException();
    }

    public void finishSession() {
        throw new UnsupportedOperationException();
    }

    public void abort() {
        throw new UnsupportedOperationException();
    }
}
