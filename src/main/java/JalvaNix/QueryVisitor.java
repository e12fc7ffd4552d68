/*
 * Rewrites column paths in a SQL query tree. rewriteQuery picks the query to process: a table's
 * subquery, or, for a table with a parent, a synthetic SELECT * over that parent. installRewriters
 * then runs a ScopeRewriter and then a PathRewriter over it, and both share one scopes list. As a
 * visitor, QueryVisitor acts only on conditions, where comparisons between two columns have each
 * side rewritten. Every other visit does nothing, and failures surface as SQL-category errors.
 */
package JalvaNix;

final class QueryVisitor implements SqlVisitor {
    private final ExpressionList<TableRef> rules;
    private final ExpressionList<TableRef> scopes;

    public QueryVisitor(final ExpressionList<TableRef> rules, final ExpressionList<TableRef> scopes) {
        this.rules = rules;
        this.scopes = scopes;
    }

    @Override
    public void visit(final TableRef t) throws PrefixedException
    {
    }
    
    @Override
    public void visit(final ParsedStatement tp) throws PrefixedException {
    }

    @Override
    public void visit(final SelectColumn scol) throws PrefixedException {
    }

    @Override
    public void visit(final SqlCondition expression) throws PrefixedException {
        // Only comparisons between two columns are rewritten.
        if (expression instanceof BinaryComparison) {
            final BinaryComparison comparison = (BinaryComparison) expression;
            // Comparisons whose sides are not both columns, such as a column against a literal,
            // are left untouched.
            if (!(comparison.getLeft() instanceof SelectColumn)) return;
            if (!(comparison.getRight() instanceof SelectColumn)) return;
            final SelectColumn col1 = (SelectColumn) comparison.getLeft();
            final SelectColumn col2 = (SelectColumn) comparison.getRight();
            // Both columns use the same rules and scopes, left side first.
            PathRewriter.rewriteColumn(col1, rules, scopes);
            PathRewriter.rewriteColumn(col2, rules,scopes);
        }

    }


    @Override
    public void visit(final SqlItem t) throws PrefixedException {
    }
    

    // --------------------------------------------------------------------------------------------------------
    // Utility code to initialize the rewriters.
    public static void rewriteQuery(final TableRef table, final ExpressionList<TableRef> rules) throws PrefixedException 
    {
        if (table.isSubquery()) {
            final QueryNode tp = table.getSubquery();
            try {
                installRewriters(tp, rules);
            } catch (final Exception ex) {
                // Any exception from installRewriters, checked or not, is rethrown wrapped with
                // its message under the SQL category.
                final String messageText = StringUtil.getMessage(ex);
                throw ErrorWrapper.wrap(ex, new ErrorDetails(ErrorCategory.SQL, messageText));
            }
        } else if (table.hasParent()) {
            // The parent is wrapped rather than the table itself; a table that is neither a
            // subquery nor has a parent is not processed.
            final TableRef initialTable = table.getParent();
            try {
                // Wrap the inner table in a SELECT * so the rewriters can run on it.
                final ExpressionList exprItem = new ExpressionList<>();
                exprItem.add(new StarExpression());
                final FromListStatement inner = new FromListStatement(exprItem,
                    null,
                    null,
                    new ExpressionList<JoinClause>(),
                    new ExpressionList<Expression>(),
                    false,
                    initialTable,
                    new ExpressionList<ColumnExpression>(),
                    false,
                    null, null, false, null);
                installRewriters(inner, rules);
            } catch (final Exception ex) {
                final String messageText = StringUtil.getMessage(ex);
                throw ErrorWrapper.wrap(ex, new ErrorDetails(ErrorCategory.SQL, messageText));
            }
        }
    }

    private static void installRewriters(final QueryNode query, final ExpressionList<TableRef> rules) throws Exception {
        // Both rewriters share a copy of the rules.
        ExpressionList<TableRef> scopes;
        // A null or empty rules list gives a fresh empty list, so the rewriters never receive
        // null.
        if (rules != null && rules.size() > 0) scopes = (ExpressionList<TableRef>)rules.clone();
        else scopes = new ExpressionList<TableRef>();
        final ScopeRewriter tableRewriter = new ScopeRewriter(scopes, new TvfAwareRewriter());
        final PathRewriter pathRewriter = new PathRewriter(scopes);
        // Order matters, since any change the scope rewriter makes to the shared scopes is what
        // the path rewriter then sees.
        query.accept(tableRewriter);
        query.accept(pathRewriter);
    }

}
