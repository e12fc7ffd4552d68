package JalvaNix;

public class ElementDefinition {
    private final String name;
    private final boolean optional;
    private int repeatCount = 1;

    public ElementDefinition(String name, boolean optional) {
        this.name = name;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isComposite() {
        return false;
    }

    // allowed repetitions
    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
