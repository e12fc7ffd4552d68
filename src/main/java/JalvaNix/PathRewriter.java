package JalvaNix;

// Checks the column paths of a query against the tables in its scope
public class PathRewriter implements SqlVisitor {
    private final ExpressionList<TableRef> scopes;

    public PathRewriter(ExpressionList<TableRef> scopes) {
        this.scopes = scopes;
    }

    // A column qualified by a table must name a table of the rules or of the scope
    public static void rewriteColumn(SelectColumn column, ExpressionList<TableRef> rules, ExpressionList<TableRef> scopes) throws PrefixedException {
        TableRef qualifier = column.getTable();
        if (qualifier == null) {
            return;
        }
        for (ExpressionList<TableRef> list : java.util.Arrays.asList(rules, scopes)) {
            for (TableRef t : list) {
                if (StringUtil.equalsIgnoreCase(qualifier.getName(), t.getLookupName())
                        || StringUtil.equalsIgnoreCase(qualifier.getName(), t.getName())) {
                    return;
                }
            }
        }
        throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL,
            Messages.format("The table qualifier '{0}' of column '{1}' is not in scope.", qualifier.getName(), column.getName())));
    }

    @Override
    public void visit(TableRef table) throws PrefixedException {
    }

    @Override
    public void visit(ParsedStatement node) throws PrefixedException {
    }

    @Override
    public void visit(SelectColumn column) throws PrefixedException {
        rewriteColumn(column, scopes, scopes);
    }

    @Override
    public void visit(SqlCondition condition) throws PrefixedException {
        if (condition instanceof BinaryComparison) {
            BinaryComparison comparison = (BinaryComparison) condition;
            for (Expression side : new Expression[] { comparison.getLeft(), comparison.getRight() }) {
                if (side instanceof SelectColumn) {
                    rewriteColumn((SelectColumn) side, scopes, scopes);
                }
            }
        }
    }

    @Override
    public void visit(SqlItem item) throws PrefixedException {
    }
}
