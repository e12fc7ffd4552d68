package JalvaNix;

public class QueryCall<T> {
    private final QueryNode2 node;
    private final T request;

    public QueryCall(QueryNode2 node, T request) {
        this.node = node;
        this.request = request;
    }

    public QueryNode2 getNode() {
        return node;
    }

    public T getRequest() {
        return request;
    }
}
