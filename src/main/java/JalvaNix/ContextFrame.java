package JalvaNix;

public class ContextFrame {
    public static final TagNames allowedNames = new TagNames("", "rsb", "api", "arc");
}
