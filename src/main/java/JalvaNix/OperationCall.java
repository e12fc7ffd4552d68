package JalvaNix;

public class OperationCall {
    private ODataRequest request;
    private String context;
    private String syntax;
    private SchemaSource source;

    public OperationCall(ODataRequest request, String context, String syntax) {
        this.request = request;
        this.context = context;
        this.syntax = syntax;
    }

    public OperationCall(ODataRequest request, String context, SchemaSource source) {
        this.request = request;
        this.context = context;
        this.source = source;
    }

    public String getSyntax() {
        return syntax;
    }

    public SchemaSource getSource() {
        return source;
    }
}
