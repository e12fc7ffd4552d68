package JalvaNix;

import java.util.Hashtable;

public final class ConfigParser {
    private ConfigParser() {
    }

    /**
     * Reads a connection string, key=value;key=value: a value may be quoted with ' or ", a doubled quote standing
     * for itself, to hold ; or =. Parts without a value are skipped.
     */
    public static Hashtable parseSettings(String connectionString) {
        Hashtable<String, String> settings = new Hashtable<String, String>();
        String s = connectionString == null ? "" : connectionString;
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            int end = s.indexOf(';', i);
            if (eq < 0 || (end >= 0 && end < eq)) {
                i = end < 0 ? s.length() : end + 1;
                continue;
            }
            String key = s.substring(i, eq).trim();
            String value;
            int j = eq + 1;
            while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
                j++;
            }
            if (j < s.length() && (s.charAt(j) == '\'' || s.charAt(j) == '"')) {
                char quote = s.charAt(j++);
                StringBuilder sb = new StringBuilder();
                for (; j < s.length(); j++) {
                    if (s.charAt(j) == quote && (j + 1 >= s.length() || s.charAt(++j) != quote)) {
                        break;
                    }
                    sb.append(s.charAt(j));
                }
                value = sb.toString();
                end = s.indexOf(';', j);
            } else {
                end = s.indexOf(';', j);
                value = s.substring(j, end < 0 ? s.length() : end).trim();
            }
            if (key.length() > 0) {
                settings.put(key, value);
            }
            i = end < 0 ? s.length() : end + 1;
        }
        return settings;
    }

    /** Copies the connection's other settings into the options, where the options do not name them. */
    public static void configure(ColumnDescriptor options, ConnectionInfo connection) throws PrefixedException {
        for (String name : connection.getPropertyNames()) {
            if (options.getValue(name) == null) {
                options.set(name, connection.getProperty(name));
            }
        }
    }

    /**
     * The key of the connection the options describe: its key properties, Server and User.
     */
    public static String getKey(RequestContext context, ColumnDescriptor options) throws PrefixedException {
        return options.getValue("Server") + ";" + options.getValue("User");
    }

    public static boolean isN1qlAvailable(RequestContext context) throws PrefixedException {
        return hasService(context, "n1ql");
    }

    public static boolean isAnalyticsAvailable(RequestContext context) throws PrefixedException {
        return hasService(context, "cbas");
    }

    // Whether a node of the cluster runs the service (GET /pools/default: nodes[].services)
    private static boolean hasService(RequestContext context, String service) throws PrefixedException {
        JsonEventParser json = ServerInfoRequest.get(context, "/pools/default");
        if (!json.hasPath("/json/nodes")) {
            return false;
        }
        json.setPath("/json/nodes");
        for (int i = 1, count = json.getChildCount(); i <= count; i++) {
            if (json.hasPath("/json/nodes/[" + i + "]/services")) {
                json.setPath("/json/nodes/[" + i + "]/services");
                if (json.getValue().contains("\"" + service + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    // A connection that allows one thread (MaxThreads 1 or less) runs bulk statements on one worker
    public static boolean isSingleThreaded(ConnectionInfo connection) {
        return connection.getInt("MaxThreads", 5) <= 1;
    }

    public static TableInfo loadTableInfo(RequestContext context, String tableName, boolean required)
            throws PrefixedException {
        ConnectionInfo connection = (ConnectionInfo) context.getObject("connection");
        return parseTable(connection, connection.getCatalog(), connection.getSchema(), tableName, required, true);
    }

    /** The table of that name in the connection's table list (sys_tables); null, or an error if required. */
    public static TableInfo parseTable(ConnectionInfo connection, String catalog, String schema, String table,
            boolean required, boolean useCache) throws PrefixedException {
        TableInfo[] tables;
        try {
            tables = connection.listTables(useCache);
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, ErrorCategory.METADATA);
        }
        for (TableInfo info : tables) {
            if (info.getName().equalsIgnoreCase(table)) {
                return info;
            }
        }
        if (required) {
            throw ErrorWrapper.create(ErrorCategory.METADATA, "A table could not be found with the name [{0}].", table);
        }
        return null;
    }
}
