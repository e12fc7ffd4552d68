package JalvaNix;

public class ScopeRewriter implements SqlVisitor {
    private final ExpressionList<TableRef> scopes;
    private final ScopeRule rule;

    public ScopeRewriter(ExpressionList<TableRef> scopes, ScopeRule rule) {
        this.scopes = scopes;
        this.rule = rule;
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
