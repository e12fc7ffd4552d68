package JalvaNix;

public class ConnectionProperties {
    private String path;

    public ConnectionProperties(String path) {
        this.path = path;
    }

    public String get(String name) {
        throw new UnsupportedOperationException();
    }
}
