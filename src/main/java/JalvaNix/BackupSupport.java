package JalvaNix;

public class BackupSupport {
    public static void startBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void dropTable(DatabaseConnection connection, TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void endBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void failBackup(DatabaseConnection connection, boolean backup, boolean autoCommit, Logger logger, Exception error) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static void restoreAutoCommit(DatabaseConnection connection, boolean autoCommit) throws Exception {
        throw new UnsupportedOperationException();
    }
}
