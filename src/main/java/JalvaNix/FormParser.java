package JalvaNix;

public class FormParser {
    private final ConnectionInfo connection;
    private final ViewProvider provider;

    public FormParser(ConnectionInfo connection, ViewProvider provider) {
        this.connection = connection;
        this.provider = provider;
    }

    public void parse(boolean strict) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void validate(boolean strict) throws Exception {
        throw new UnsupportedOperationException();
    }
}
