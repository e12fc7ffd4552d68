package JalvaNix;

public class Condition {
    private String prefix;
    private String name;
    private String value;

    public Condition(String prefix, String name, String value) {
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
