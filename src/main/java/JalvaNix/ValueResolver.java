package JalvaNix;

public interface ValueResolver {
    String resolve(ODataRequest request) throws PrefixedException;
}
