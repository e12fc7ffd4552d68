package JalvaNix;

public class DefaultResolver {
    public String resolve(String value, String[] params) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
