package JalvaNix;

public class HandlerPrefixes {
    public static final PrefixedEndpoints CONTAINERS = new PrefixedEndpoints("", "rsb", "api", "arc");
}
