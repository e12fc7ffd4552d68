package JalvaNix;

import java.util.ArrayList;

public class ManagedRequestHandler implements RequestHandler {
    private final ConnectionInfo context;
    private final RequestHandler next;
    private final ArrayList<ResultSource> open = new ArrayList<ResultSource>();

    public ManagedRequestHandler(ConnectionInfo context, RequestHandler next) {
        this.context = context;
        this.next = next;
    }

    /** Runs the request and keeps its result, so that closing the connection closes it. */
    @Override
    public synchronized ResultSource execute(QueryRequest request) throws Exception {
        ResultSource result = next.execute(request);
        open.removeIf(r -> r instanceof QueryResult && ((QueryResult) r).isClosed());
        open.add(result);
        return result;
    }

    /** Closes the results still open. */
    public synchronized void close() throws Exception {
        for (ResultSource result : open) {
            result.close();
        }
        open.clear();
    }

    @Override
    public Driver getConnection() {
        return next.getConnection();
    }
}
