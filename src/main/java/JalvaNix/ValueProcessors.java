package JalvaNix;

public class ValueProcessors {
    public static final ValueProcessor NOOP = new PassThroughProcessor();

    public static ValueProcessor create(int fromType, int toType, ValueFormat format) {
        throw new UnsupportedOperationException();
    }
}
