package JalvaNix;

public class NodeName {
    public String namespace = "";
    public String type = "";
    public String localName = "";
    public String prefix = "";
    public String qualifiedName = "";

    public NodeName() {
    }

    public NodeName(String namespace, String type, String localName, String prefix) {
        this.namespace = namespace;
        this.type = type;
        this.localName = localName;
        this.prefix = prefix;
        this.qualifiedName = prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
    }

    public boolean matches(String name) {
        return name.indexOf(':') < 0 ? name.equals(localName) : name.equals(qualifiedName);
    }
}
