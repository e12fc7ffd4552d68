package JalvaNix;

public interface RequestHandler {
    /** Runs the request (a statement with its parameters) and gives its rows. */
    default ResultSource execute(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    /** The connection at the end of the chain. */
    default Driver getConnection() {
        throw new UnsupportedOperationException();
    }
}
