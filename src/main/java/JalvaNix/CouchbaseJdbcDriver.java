package JalvaNix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The JDBC driver, found by DriverManager (META-INF/services/java.sql.Driver) for URLs
 * jdbc:couchbase:Server=...;User=...;... whose rest is the connection string; the Properties given add settings.
 */
public class CouchbaseJdbcDriver implements java.sql.Driver {
    public static final String PREFIX = "jdbc:couchbase:";
    static final int MAJOR_VERSION = 1;
    static final int MINOR_VERSION = 0;

    static {
        try {
            DriverManager.registerDriver(new CouchbaseJdbcDriver());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** Opens a connection: the settings are normalised (ConnectionStringBuilder) and checked; nothing is sent yet. */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        StringBuilder text = new StringBuilder(url.substring(PREFIX.length()));
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                text.append(';').append(name).append("='").append(info.getProperty(name).replace("'", "''")).append('\'');
            }
        }
        try {
            Hashtable<String, String> settings = ConfigParser.parseSettings(
                    ConnectionStringBuilder.buildConnectionString(text.toString()));
            return new JdbcConnection(url, settings).as(Connection.class);
        } catch (Exception e) {
            throw JdbcObject.toSqlException(e);
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger is not supported.");
    }
}
