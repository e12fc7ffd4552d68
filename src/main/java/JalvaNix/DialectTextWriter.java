package JalvaNix;

/**
 * SQL text in a destination's dialect. Oracle quotes names in double quotes and leaves paging to the dialect; in every
 * dialect a table built from column definitions (a FromListStatement whose columns carry their types) is a CREATE TABLE.
 */
public class DialectTextWriter extends SqlTextWriter {
    private final String dialect;

    public DialectTextWriter(String dialect) {
        super(null);
        this.dialect = dialect;
    }

    @Override
    public String format(ParsedStatement node) throws Exception {
        if (!isTableDefinition(node)) {
            return super.format(node);
        }
        TableRef table = node.getTable();
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(table.getSchema() == null ? "" : quoteName(table.getSchema()) + ".").append(quoteName(table.getName()));
        ExpressionList<SelectColumn> columns = ((FromListStatement) node).getColumns();
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : " (").append(quoteName(columns.get(i).getName())).append(' ')
                .append(((ColumnExpression) columns.get(i).getBindValue()).getName());
        }
        return sb.append(")").toString();
    }

    @Override
    public String format(String sql) throws Exception {
        return render(sql);
    }

    @Override
    public String render(String sql) throws Exception {
        ParsedStatement node = SqlStatement.parse(sql).getStatement();
        if (isOracle() && node instanceof QueryNode) {
            ((QueryNode) node).limit = -1;
            ((QueryNode) node).offset = 0;
            if (node instanceof FromListStatement) {
                ((FromListStatement) node).setLimitClause(null);
            }
        }
        return format(node);
    }

    @Override
    protected String quoteName(String name) {
        String quoted = super.quoteName(name);
        return isOracle() && quoted.startsWith("[") ? "\"" + name.replace("\"", "\"\"") + "\"" : quoted;
    }

    // a table built from column definitions: each column carries its type as its bound value
    private static boolean isTableDefinition(ParsedStatement node) {
        if (!(node instanceof FromListStatement) || node.getTable() == null || ((FromListStatement) node).getColumns().isEmpty()) {
            return false;
        }
        for (SelectColumn column : ((FromListStatement) node).getColumns()) {
            if (!(column.getBindValue() instanceof ColumnExpression)) {
                return false;
            }
        }
        return true;
    }

    private boolean isOracle() {
        return "Oracle".equalsIgnoreCase(dialect);
    }
}
