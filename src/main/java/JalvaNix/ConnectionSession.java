package JalvaNix;

public class ConnectionSession {
    private ServiceConnection connection;

    public ConnectionSession(ServiceConnection connection) {
        this.connection = connection;
    }

    public void close() {
        throw new UnsupportedOperationException();
    }
}
