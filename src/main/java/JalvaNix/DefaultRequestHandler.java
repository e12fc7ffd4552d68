package JalvaNix;

public class DefaultRequestHandler implements RequestHandler {
    private ODataRequest request;
    private HttpTransport transport;

    public DefaultRequestHandler(ODataRequest request) {
        this.request = request;
    }

    public DefaultRequestHandler(ODataRequest request, HttpTransport transport) {
        this.request = request;
        this.transport = transport;
    }
}
