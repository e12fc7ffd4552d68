package JalvaNix;

public class PathRewriter implements SqlVisitor {
    private final ExpressionList<TableRef> scopes;

    public PathRewriter(ExpressionList<TableRef> scopes) {
        this.scopes = scopes;
    }

    public static void rewriteColumn(SelectColumn column, ExpressionList<TableRef> rules, ExpressionList<TableRef> scopes) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(TableRef table) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(QueryNode2 node) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(SelectColumn column) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(AbstractConnectionHandler condition) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(SqlItem item) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
