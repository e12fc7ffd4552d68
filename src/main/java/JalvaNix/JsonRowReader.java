package JalvaNix;

public class JsonRowReader {
    private final RequestContext context;
    private OptionsAware handler;
    private boolean rowMode;
    private boolean strict = true;
    private String path = "/";
    private String input;

    public JsonRowReader(RequestContext context) {
        this.context = context;
    }

    public void setHandler(OptionsAware handler) {
        this.handler = handler;
    }

    public void setRowMode(boolean rowMode) {
        this.rowMode = rowMode;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void read() throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
