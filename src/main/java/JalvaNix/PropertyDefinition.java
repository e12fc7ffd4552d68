package JalvaNix;

public class PropertyDefinition {
    public String name;

    public PropertyDefinition(String name) {
        this.name = name;
    }
}
