package JalvaNix;

public class ConditionFrame {
    public static final PrefixedEndpoints allowedNames = new PrefixedEndpoints();
}
