package JalvaNix;

import java.sql.Connection;

/** A data-access session over one JDBC connection of the destination. */
public class Session {
    private final Connection connection;

    public Session(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public PreparedCommand prepare(QueryRequest request) throws Exception {
        return new PreparedCommand(request.getText());
    }

    public void open(PreparedCommand command) throws Exception {
        command.open(connection);
    }

    public ResultSource execute(PreparedCommand command, ParameterList parameters, int timeout) throws Exception {
        if (!command.isOpen()) {
            open(command);
        }
        return command.execute(parameters, timeout);
    }
}
