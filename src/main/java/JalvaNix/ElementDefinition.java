package JalvaNix;

public class ElementDefinition {
    private String name;
    private boolean optional;

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isComposite() {
        return false;
    }
}
