package JalvaNix;

public class TemplateRenderer {
    public static final TagNames allowedNames = new TagNames();
}
