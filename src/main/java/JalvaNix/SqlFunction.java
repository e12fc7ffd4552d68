package JalvaNix;

public interface SqlFunction {
    default String evaluate(String value, String[] params) throws PrefixedException {
        throw new PrefixedException(getClass().getSimpleName(), "Not supported.");
    }

    default String evaluate(String[] params) throws PrefixedException {
        throw new PrefixedException(getClass().getSimpleName(), "Not supported.");
    }

    default String aggregate(String[] values, String[] params) throws PrefixedException {
        throw new PrefixedException(getClass().getSimpleName(), "Not supported.");
    }
}
