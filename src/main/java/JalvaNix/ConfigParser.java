package JalvaNix;

import java.util.Hashtable;

public final class ConfigParser {
    private ConfigParser() {
    }

    public static Hashtable parseSettings(String connectionString) {
        throw new UnsupportedOperationException();
    }

    public static void configure(ColumnDescriptor options, ConnectionInfo connection) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    /**
     * The key of the connection the options describe: its key properties, Server and User.
     */
    public static String getKey(RequestContext context, ColumnDescriptor options) throws PrefixedException {
        return options.getValue("Server") + ";" + options.getValue("User");
    }

    public static boolean isN1qlAvailable(RequestContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static boolean isAnalyticsAvailable(RequestContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static boolean isSingleThreaded(ConnectionInfo connection) {
        throw new UnsupportedOperationException();
    }

    public static TableInfo loadTableInfo(RequestContext context, String tableName, boolean required)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static TableInfo parseTable(ConnectionInfo connection, String catalog, String schema, String table,
            boolean required, boolean useCache) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
