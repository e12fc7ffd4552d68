package JalvaNix;

public class BufferedRequestHandler implements RequestHandler {
    private final ConnectionInfo context;
    private final RequestHandler next;

    public BufferedRequestHandler(ConnectionInfo context, RequestHandler next) {
        this.context = context;
        this.next = next;
    }
}
