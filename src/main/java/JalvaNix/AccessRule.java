package JalvaNix;

public abstract class AccessRule implements Cloneable {
    private String name;

    public AccessRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void accept(AccessContext context, AccessDecision decision);

    public abstract AccessDecision evaluate(AccessContext context);
}
