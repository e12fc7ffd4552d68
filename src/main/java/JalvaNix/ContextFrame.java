package JalvaNix;

public class ContextFrame {
    public static final PrefixedEndpoints allowedNames = new PrefixedEndpoints("", "rsb", "api", "arc");
}
