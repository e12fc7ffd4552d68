package JalvaNix;

public class NameResolver {
    private NameResolver() {
    }

    // The name of the cache table that a #TEMP name stands for
    public static String resolve(String name) throws Exception {
        return TableNames.needsResolving(name) ? name.substring(0, name.length() - "#TEMP".length()) : name;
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
