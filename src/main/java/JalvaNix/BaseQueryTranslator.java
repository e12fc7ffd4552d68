package JalvaNix;

public abstract class BaseQueryTranslator {
    protected QueryOptions options;
    protected QueryNode2 statement;
    protected StringBuilder sql = new StringBuilder();
    protected StringBuilder selectClause = new StringBuilder();
    protected StringBuilder fromClause = new StringBuilder();
    protected StringBuilder whereClause = new StringBuilder();
    protected StringBuilder groupByClause = new StringBuilder();
    protected StringBuilder output = new StringBuilder();
    protected StringBuilder tail = new StringBuilder();

    public BaseQueryTranslator(QueryOptions options) {
        this.options = options;
    }

    public String build() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void translate(QueryNode node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void checkStatement(QueryNode node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void visitNode(QueryNode node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String toQueryString() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String buildGroupBy() {
        throw new UnsupportedOperationException();
    }

    protected void formatSelect(QueryNode2 select) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String buildInsert() {
        throw new UnsupportedOperationException();
    }

    public String buildUpdate() {
        throw new UnsupportedOperationException();
    }

    public String buildDelete() {
        throw new UnsupportedOperationException();
    }

    public String buildUpdateSet(ExpressionList<SelectColumn> columns) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String buildInsertSelectColumns(ExpressionList<SelectColumn> columns) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderTableName(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String renderTable(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderFromClause(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String renderTableReference(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String renderHint(JoinHint hint) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderSelect(ExpressionList<SelectColumn> columns) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderGroupByList(ExpressionList<Expression> list) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderColumn(SelectColumn column) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderIdentifier(Identifier id) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderExpression(Expression expr) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderExpressionColumn(ExpressionColumn column) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderFunction(FunctionCall function) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderArray(ExpressionArray array) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderPathExpression(ColumnExpression path) {
        throw new UnsupportedOperationException();
    }

    public String renderCondition(AbstractConnectionHandler condition) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String convertOperand(Expression expr) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected void appendCondition(AbstractConnectionHandler condition) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String getKeyExpression(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String getKeyExpressionAlt(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    public abstract QueryOptions createOptions(ParseContext context);

    public abstract QueryOptions createOptions(String statement);
}
