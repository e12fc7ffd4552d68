package JalvaNix;

import java.sql.Connection;

/** The destination database, over one JDBC connection. */
public class DatabaseConnection {
    private final Connection connection;
    private final String name;

    public DatabaseConnection(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isAutoCommit() throws Exception {
        return connection.getAutoCommit();
    }

    public String getName() {
        return name;
    }
}
