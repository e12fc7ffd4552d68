package JalvaNix;

public class SchemaRewriter {
    public static TableRef rewriteTable(TableRef table, int level) throws Exception {
        throw new UnsupportedOperationException();
    }
}
