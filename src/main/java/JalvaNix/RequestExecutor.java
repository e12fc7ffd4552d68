package JalvaNix;

public class RequestExecutor implements RequestHandler {
    private final ConnectionInfo context;
    private final Driver connection;

    public RequestExecutor(ConnectionInfo context, Driver connection) {
        this.context = context;
        this.connection = connection;
    }
}
