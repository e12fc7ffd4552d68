package JalvaNix;

public class HandlerPrefixes {
    public static final TagNames CONTAINERS = new TagNames("", "rsb", "api", "arc");
}
