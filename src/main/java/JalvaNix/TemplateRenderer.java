package JalvaNix;

public class TemplateRenderer {
    public static final PrefixedEndpoints allowedNames = new PrefixedEndpoints();
}
