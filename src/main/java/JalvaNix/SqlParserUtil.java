package JalvaNix;

public class SqlParserUtil {
    private SqlParserUtil() {
    }

    public static TableRef parseTableRef(TokenStream ts, ParseContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static Expression parseExpression(TokenStream ts, QueryNode2 parent) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static ExpressionList<SelectColumn> parseColumnList(TokenStream ts, QueryNode2 parent) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static void parseFromList(ParseContext context, FromListStatement target, TokenStream ts) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static AbstractConnectionHandler parseWhere(TokenStream ts, QueryNode2 parent) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static CloneableRowSource parseLimit(TokenStream ts, QueryNode2 parent) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static void parseTrailingClauses(QueryNode2 node, TokenStream ts) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static boolean isSelectStart(TokenStream ts) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static QueryNode parseSelect(TokenStream ts, ParseContext context) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
