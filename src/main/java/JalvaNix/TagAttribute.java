package JalvaNix;

public class TagAttribute {
    private String prefix;
    private String name;
    private String value;

    public TagAttribute(String prefix, String name, String value) {
        this.prefix = prefix;
        this.name = name;
        this.value = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
