package JalvaNix;

public class BufferedRequestHandler implements RequestHandler {
    private final ConnectionInfo context;
    private final RequestHandler next;

    public BufferedRequestHandler(ConnectionInfo context, RequestHandler next) {
        this.context = context;
        this.next = next;
    }

    /** Reads all the rows at once, so that the server's cursor is not kept open while they are read. */
    @Override
    public ResultSource execute(QueryRequest request) throws Exception {
        ResultSource source = next.execute(request);
        try {
            QueryResult buffered = new QueryResult(source.getColumns());
            while (source.next()) {
                Object[] row = new Object[source.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = source.getValue(i, java.sql.Types.OTHER);
                }
                buffered.addRow(row);
            }
            return buffered;
        } finally {
            source.close();
        }
    }

    @Override
    public Driver getConnection() {
        return next.getConnection();
    }
}
