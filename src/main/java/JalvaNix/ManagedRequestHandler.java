package JalvaNix;

public class ManagedRequestHandler implements RequestHandler {
    private final ConnectionInfo context;
    private final RequestHandler next;

    public ManagedRequestHandler(ConnectionInfo context, RequestHandler next) {
        this.context = context;
        this.next = next;
    }
}
