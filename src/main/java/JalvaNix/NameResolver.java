package JalvaNix;

public class NameResolver {
    private NameResolver() {
    }

    // The name of the cache table that a #TEMP name stands for
    public static String resolve(String name) throws Exception {
        return TableNames.needsResolving(name) ? name.substring(0, name.length() - "#TEMP".length()) : name;
    }

    // A (possibly qualified) name: [[catalog.]schema.]name
    public static TableRef resolve(RawName name) throws Exception {
        return SqlParserUtil.parseTableRef(new TokenStream(name.getText()), null);
    }

    public static TableRef resolveIdentifier(RawName name) throws Exception {
        return resolve(name);
    }

    public static TableRef normalize(TableRef ref) throws Exception {
        return ref;
    }
}
