package JalvaNix;

import java.util.Properties;

/** Where a data access connects: a JDBC URL and its properties. */
public class DataAccessConfig {
    private final String url;
    private final Properties properties;

    public DataAccessConfig(String url, Properties properties) {
        this.url = url;
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getUrl() {
        return url;
    }

    public Properties getProperties() {
        return properties;
    }
}
