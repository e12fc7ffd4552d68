package JalvaNix;

public class ValueChecks {

    public static boolean isDerivedMetadata(Expression expr) {
        throw new UnsupportedOperationException();
    }
}
