package JalvaNix;

import java.sql.Connection;

/** What a dialect works over: the JDBC connection of its database, and where it logs. */
public class DialectContext {
    private final Connection connection;
    private final Logger logger;

    public DialectContext(Connection connection, Logger logger) {
        this.connection = connection;
        this.logger = logger;
    }

    public Connection getConnection() {
        return connection;
    }

    public Logger getLogger() {
        return logger;
    }
}
