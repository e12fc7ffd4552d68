package JalvaNix;

/** The backup bracket: a transaction on the destination unless it runs in auto-commit. */
public class BackupSupport {
    public static void startBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger) throws Exception {
        if (backup) {
            connection.getConnection().setAutoCommit(autoCommit);
        }
    }

    public static void dropTable(DatabaseConnection connection, TableRef table) throws Exception {
        try (java.sql.Statement statement = connection.getConnection().createStatement()) {
            statement.execute("DROP TABLE " + table.qualifiedName('[', ']'));
        }
    }

    public static void endBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger) throws Exception {
        if (backup && !autoCommit) {
            connection.getConnection().commit();
        }
    }

    public static void failBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger, Exception error) throws Exception {
        if (backup && !autoCommit) {
            connection.getConnection().rollback();
        }
    }

    public static void restoreAutoCommit(DatabaseConnection connection, boolean autoCommit) throws Exception {
        connection.getConnection().setAutoCommit(autoCommit);
    }
}
