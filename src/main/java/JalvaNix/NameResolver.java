package JalvaNix;

public class NameResolver {
    private NameResolver() {
    }

    public static String resolve(String name) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static TableRef resolve(RawName name) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static TableRef resolveIdentifier(RawName name) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static TableRef normalize(TableRef ref) throws Exception {
        throw new UnsupportedOperationException();
    }
}
