package JalvaNix;

public class KeyQueryOptions {
    public boolean includePrimaryKeys;
    public boolean includeIndexes;
    public boolean includeCatalog;
    public boolean includeSchema;
    public boolean includeKeyName;
}
