package JalvaNix;

public class ParsedAttribute {
    public String namespace;
    public String localName;
    public boolean wildcard;
    public boolean excluded;
    public boolean countOnly;
    public String name;
    public boolean indexed;
    public int index = -1;
    public String displayName;
    public String key;
}
