package JalvaNix;

public class LogicValues {
    public static final ConstantValue TRUE = new ConstantValue("TRUE");
    public static final ConstantValue FALSE = new ConstantValue("FALSE");
    public static final ConstantValue UNKNOWN = new ConstantValue("UNKNOWN");

    private LogicValues() {
    }

    public static ConstantValue and(ConstantValue a, ConstantValue b) {
        if (FALSE.equals(a) || FALSE.equals(b))
            return FALSE;
        return TRUE.equals(a) && TRUE.equals(b) ? TRUE : UNKNOWN;
    }

    public static ConstantValue or(ConstantValue a, ConstantValue b) {
        if (TRUE.equals(a) || TRUE.equals(b))
            return TRUE;
        return FALSE.equals(a) && FALSE.equals(b) ? FALSE : UNKNOWN;
    }
}
