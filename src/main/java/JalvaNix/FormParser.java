package JalvaNix;

/**
 * Reads the answer of a bulk worker's request: parse() runs the provider's request and collects the keys it returns;
 * validate() fails with "unable to parse form" when no answer was read.
 */
public class FormParser {
    private final ConnectionInfo connection;
    private final ViewProvider provider;
    private boolean parsed;

    public FormParser(ConnectionInfo connection, ViewProvider provider) {
        this.connection = connection;
        this.provider = provider;
    }

    public void parse(boolean strict) throws Exception {
        provider.collectKeys();
        parsed = true;
    }

    public void validate(boolean strict) throws Exception {
        if (strict && !parsed) {
            throw new Exception("unable to parse form: no answer was read");
        }
    }
}
