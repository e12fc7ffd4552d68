package JalvaNix;

public class HttpTransport {
    private ConnectionSession session;

    public HttpTransport(ConnectionSession session) {
        this.session = session;
    }
}
