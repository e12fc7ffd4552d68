/*
 * Stands in for CData's JDBC driver for MariaDB (cdata.jdbc.mariadb.MariaDBDriver), which cannot be had. It takes
 * CData's URL form jdbc:mariadb:Server=...;Port=...;Database=...;User=...;Password=... and hands the connection on to
 * MariaDB's own JDBC driver (org.mariadb.jdbc.Driver, org.mariadb.jdbc:mariadb-java-client from Maven Central).
 * MariaDbDataAccessTest compiles it and loads it the way MariaDbDataAccess does, by name.
 */
package cdata.jdbc.mariadb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class MariaDBDriver implements Driver {
    private static final String PREFIX = "jdbc:mariadb:";
    private final Driver mariadb;

    public MariaDBDriver() throws Exception {
        mariadb = (Driver) Class.forName("org.mariadb.jdbc.Driver").getDeclaredConstructor().newInstance();
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX) && !url.startsWith(PREFIX + "//");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> settings = new HashMap<String, String>();
        for (String part : url.substring(PREFIX.length()).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                settings.put(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
            }
        }
        Properties properties = new Properties();
        if (info != null) {
            properties.putAll(info);
        }
        for (String key : new String[] { "user", "password" }) {
            if (settings.containsKey(key)) {
                properties.setProperty(key, settings.get(key));
            }
        }
        return mariadb.connect("jdbc:mariadb://" + settings.getOrDefault("server", "localhost") + ":"
                + settings.getOrDefault("port", "3306") + "/" + settings.getOrDefault("database", ""), properties);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return mariadb.getMajorVersion();
    }

    public int getMinorVersion() {
        return mariadb.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
