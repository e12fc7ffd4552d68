package JalvaNix;

public class ConditionFrame {
    public static final TagNames allowedNames = new TagNames();
}
