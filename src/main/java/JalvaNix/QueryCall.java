package JalvaNix;

public class QueryCall<T> {
    private final ParsedStatement node;
    private final T request;

    public QueryCall(ParsedStatement node, T request) {
        this.node = node;
        this.request = request;
    }

    public ParsedStatement getNode() {
        return node;
    }

    public T getRequest() {
        return request;
    }
}
