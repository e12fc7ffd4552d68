package JalvaNix;

public class BaseStatementSupport {
    public BaseStatementSupport() throws PrefixedException {
    }

    public BaseStatementSupport(String sql, String schemaFile, ParseContext parseOptions, int createCode)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
