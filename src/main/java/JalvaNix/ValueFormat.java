package JalvaNix;

public class ValueFormat {
    public static final ThreadLocal<ValueFormat> DEFAULT = ThreadLocal.withInitial(ValueFormat::new);
}
