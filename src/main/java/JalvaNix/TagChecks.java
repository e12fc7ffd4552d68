package JalvaNix;

public class TagChecks {
    public static void check(PathNode parent) throws TagException {
        throw new UnsupportedOperationException();
    }
}
