package JalvaNix;

public class NamespaceDeclaration {
    private String prefix;
    private String uri;

    public NamespaceDeclaration(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
