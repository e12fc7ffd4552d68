package JalvaNix;

// Collects the tables a query reads, as its scope rule rewrites them
public class ScopeRewriter implements SqlVisitor {
    private final ExpressionList<TableRef> scopes;
    private final ScopeRule rule;

    public ScopeRewriter(ExpressionList<TableRef> scopes, ScopeRule rule) {
        this.scopes = scopes;
        this.rule = rule;
    }

    @Override
    public void visit(TableRef table) throws PrefixedException {
        SourceKind kind = table.isSubquery() ? SourceKind.NestedQuery
            : table.hasParent() ? SourceKind.NestedJoin : table.isFunction() ? SourceKind.TVF : SourceKind.SimpleTable;
        scopes.add(rule.rewrite(table, kind));
    }

    @Override
    public void visit(ParsedStatement node) throws PrefixedException {
    }

    @Override
    public void visit(SelectColumn column) throws PrefixedException {
    }

    @Override
    public void visit(SqlCondition condition) throws PrefixedException {
    }

    @Override
    public void visit(SqlItem item) throws PrefixedException {
    }
}
