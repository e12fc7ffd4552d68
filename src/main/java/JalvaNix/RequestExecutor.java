package JalvaNix;

public class RequestExecutor implements RequestHandler {
    private final ConnectionInfo context;
    private final Driver connection;

    public RequestExecutor(ConnectionInfo context, Driver connection) {
        this.context = context;
        this.connection = connection;
    }

    /** Prepares the statement on the connection and runs it with the parameters. */
    @Override
    public ResultSource execute(QueryRequest request) throws Exception {
        QueryStatement statement = connection.prepareStatement(
                new StatementContext(request.getCommand(), request.getFlags()));
        try {
            return connection.executeQuery(statement, request.getParameters(), request.getMaxRows());
        } finally {
            statement.close();
        }
    }

    @Override
    public Driver getConnection() {
        return connection;
    }
}
