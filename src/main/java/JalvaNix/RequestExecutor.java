package JalvaNix;

public class RequestExecutor implements RequestHandler {
    private final ConnectionInfo context;
    private final Driver connection;

    public RequestExecutor(ConnectionInfo context, Driver connection) {
        this.context = context;
        this.connection = connection;
    }

    /** Runs a statement of its own kind (BaseStatement), else prepares it on the connection and runs it with the parameters. */
    @Override
    public ResultSource execute(QueryRequest request) throws Exception {
        ResultSource temp = TempTableLoader.run(context, request.getCommand(), request.getParameters());
        if (temp != null) {
            return temp;
        }
        ResultSource result = BaseStatement.runStatement(context, connection, request);
        if (result != null) {
            return result;
        }
        QueryStatement statement = connection.prepareStatement(
                new StatementContext(request.getCommand(), request.getFlags()));
        try {
            ResultSource rows = connection.executeQuery(statement, request.getParameters(), request.getMaxRows());
            IdentityResult.remember(context, rows);
            return rows;
        } finally {
            statement.close();
        }
    }

    @Override
    public Driver getConnection() {
        return connection;
    }
}
