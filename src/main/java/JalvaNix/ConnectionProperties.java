package JalvaNix;

public class ConnectionProperties {
    private String path;

    public ConnectionProperties(String path) {
        this.path = path;
    }

    /**
     * A setting of the engine's config file (a properties file); null if there is no such file or setting.
     */
    public String get(String name) {
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) {
            return null;
        }
        java.util.Properties properties = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            properties.load(in);
        } catch (java.io.IOException e) {
            return null;
        }
        return properties.getProperty(name);
    }
}
