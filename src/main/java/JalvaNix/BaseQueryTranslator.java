package JalvaNix;

/**
 * Writes a parsed statement as query text. translate() walks a SELECT into the clause buffers,
 * toQueryString() joins them (or builds the INSERT, UPDATE or DELETE).
 */
public abstract class BaseQueryTranslator {
    protected QueryOptions options;
    protected ParsedStatement statement;
    // the FROM list (or DML target); subclasses extend it through output and fromClause
    protected StringBuilder sql = new StringBuilder();
    protected StringBuilder selectClause = new StringBuilder();
    protected StringBuilder fromClause = sql;
    protected StringBuilder whereClause = new StringBuilder();
    protected StringBuilder groupByClause = new StringBuilder();
    protected StringBuilder output = sql;
    protected StringBuilder tail = new StringBuilder();
    private StringBuilder havingClause = new StringBuilder();
    private StringBuilder orderByClause = new StringBuilder();
    private String compoundQuery;

    public BaseQueryTranslator(QueryOptions options) {
        this.options = options;
    }

    public String build() throws Exception {
        if (statement instanceof QueryNode) {
            translate((QueryNode) statement);
        }
        return toQueryString();
    }

    public void translate(QueryNode node) throws Exception {
        checkStatement(node);
        if (node instanceof CompoundNode) {
            CompoundNode compound = (CompoundNode) node;
            compoundQuery = translateSubquery(compound.getLeft()) + " "
                    + compound.getSetOperator().name().replace('_', ' ') + " " + translateSubquery(compound.getRight());
        } else {
            FromListStatement select = (FromListStatement) node;
            selectClause.append(buildInsertSelectColumns(select.getColumns()));
            for (int i = 0; i < select.getTables().size(); i++) {
                sql.append(i > 0 ? ", " : "").append(renderFromClause(select.getTables().get(i)));
            }
            appendCondition(select.getWhere());
            groupByClause.append(renderGroupByList(select.getGroupBy()));
            if (select.getHaving() != null) {
                havingClause.append(renderCondition(select.getHaving()));
            }
        }
        for (ColumnExpression item : node.getOrderBy()) {
            orderByClause.append(orderByClause.length() > 0 ? ", " : "");
            if (item instanceof SortItem) {
                SortItem sort = (SortItem) item;
                orderByClause.append(renderExpression(sort.getExpression())).append(sort.isDescending() ? " DESC" : "");
            } else {
                orderByClause.append(renderExpression(item));
            }
        }
    }

    // Hook for checks on the statement before it is written
    public void checkStatement(QueryNode node) throws Exception {
    }

    // Hook run once the clauses of a SELECT are written, before they are joined
    public void visitNode(QueryNode node) throws Exception {
    }

    public String toQueryString() throws Exception {
        if (statement instanceof QueryNode) {
            QueryNode node = (QueryNode) statement;
            visitNode(node);
            StringBuilder query = new StringBuilder();
            if (compoundQuery != null) {
                query.append(compoundQuery);
            } else {
                query.append("SELECT ");
                if (((FromListStatement) node).isDistinct()) {
                    query.append("DISTINCT ");
                }
                query.append(selectClause);
                if (sql.length() > 0) {
                    query.append(" FROM ").append(sql);
                }
                if (whereClause.length() > 0) {
                    query.append(" WHERE ").append(whereClause);
                }
                String groupBy = groupByClause.length() > 0 || node.isAggregate() ? buildGroupBy() : "";
                if (groupBy.length() > 0) {
                    query.append(" GROUP BY ").append(groupBy);
                }
                if (havingClause.length() > 0) {
                    query.append(" HAVING ").append(havingClause);
                }
            }
            if (orderByClause.length() > 0) {
                query.append(" ORDER BY ").append(orderByClause);
            }
            if (node.getLimit() >= 0) {
                query.append(" LIMIT ").append(node.getLimit());
            }
            if (node.getOffset() > 0) {
                query.append(" OFFSET ").append(node.getOffset());
            }
            return query.toString();
        }
        sql.append(renderTableReference(statement.getTable()));
        appendCondition(statement.getWhere());
        if (statement instanceof InsertStatement) {
            return buildInsert();
        } else if (statement instanceof UpdateStatement) {
            return buildUpdate();
        } else if (statement instanceof DeleteStatement) {
            return buildDelete();
        }
        throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL, 393220,
                "Statements of type " + statement.getClass().getSimpleName() + " cannot be translated"));
    }

    // Translates a nested statement with a copy of this translator
    protected String translateSubquery(ParsedStatement query) throws Exception {
        QueryOptions sub = createOptions("");
        sub.build(query);
        return sub.getQuery();
    }

    protected String buildGroupBy() {
        return groupByClause.toString();
    }

    // Writes the SELECT into tail
    protected void formatSelect(ParsedStatement select) throws Exception {
        tail.append(translateSubquery(select));
    }

    public String buildInsert() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String buildUpdate() throws Exception {
        return "UPDATE " + sql + " SET " + buildUpdateSet(statement.getFields()) + whereText();
    }

    public String buildDelete() throws Exception {
        return "DELETE FROM " + sql + whereText();
    }

    private String whereText() {
        return whereClause.length() > 0 ? " WHERE " + whereClause : "";
    }

    public String buildUpdateSet(ExpressionList<SelectColumn> columns) throws Exception {
        throw new UnsupportedOperationException();
    }

    // The select list; an INSERT ... SELECT writer replaces it with the values it inserts
    public String buildInsertSelectColumns(ExpressionList<SelectColumn> columns) throws Exception {
        return renderSelect(columns);
    }

    public String renderTableName(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String renderTable(TableRef table) throws Exception {
        if (table.getSubquery() != null) {
            return "(" + translateSubquery(table.getSubquery()) + ")";
        }
        return renderTableName(table);
    }

    public String renderFromClause(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String renderTableReference(TableRef table) throws Exception {
        return renderTable(table);
    }

    protected String renderHint(JoinHint hint) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderSelect(ExpressionList<SelectColumn> columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (SelectColumn column : columns) {
            sb.append(sb.length() > 0 ? ", " : "").append(renderColumn(column));
        }
        return sb.toString();
    }

    public String renderGroupByList(ExpressionList<Expression> list) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Expression expr : list) {
            sb.append(sb.length() > 0 ? ", " : "").append(renderExpression(expr));
        }
        return sb.toString();
    }

    public String renderColumn(SelectColumn column) throws Exception {
        String text = renderExpression(column);
        return column.isAliased() ? text + " AS " + BaseProcedure.quoteIdentifier(column.getAlias()) : text;
    }

    public String renderIdentifier(Identifier id) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String renderExpression(Expression expr) throws Exception {
        if (expr == null) {
            return "NULL";
        } else if (expr instanceof SqlCondition) {
            return renderCondition((SqlCondition) expr);
        } else if (expr instanceof Identifier) {
            return renderIdentifier((Identifier) expr);
        } else if (expr instanceof FunctionCall) {
            return renderFunction((FunctionCall) expr);
        } else if (expr instanceof ExpressionColumn) {
            return renderExpressionColumn((ExpressionColumn) expr);
        } else if (expr instanceof SelectColumn) {
            return renderExpression(((SelectColumn) expr).getExpression());
        } else if (expr instanceof ExpressionGroup) {
            return "(" + translateSubquery(((ExpressionGroup) expr).getQuery()) + ")";
        } else if (expr instanceof ColumnExpression) {
            return renderPathExpression((ColumnExpression) expr);
        } else if (expr instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expr;
            return renderExpression(binary.getLeft()) + " " + binary.operatorSymbol() + " "
                    + renderExpression(binary.getRight());
        } else if (expr instanceof ParenthesizedExpression) {
            return "(" + renderExpression(((ParenthesizedExpression) expr).getInner()) + ")";
        } else if (expr instanceof UnaryExpression) {
            return "-" + renderExpression(((UnaryExpression) expr).getOperand());
        } else if (expr instanceof ExpressionArray) {
            return renderArray((ExpressionArray) expr);
        } else if (expr instanceof RangeExpression) {
            RangeExpression range = (RangeExpression) expr;
            return renderExpression(range.getLower()) + " AND " + renderExpression(range.getUpper());
        }
        throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL, 393220,
                "Expressions of type " + expr.getClass().getSimpleName() + " cannot be translated"));
    }

    public String renderExpressionColumn(ExpressionColumn column) throws Exception {
        return renderExpression(column.getExpression());
    }

    public String renderFunction(FunctionCall function) throws Exception {
        ExpressionList<Expression> args = function.getArguments();
        StringBuilder sb = new StringBuilder();
        if (StringUtil.equalsIgnoreCase(function.getName(), "CASE")) {
            // operand (null when absent), WHEN/THEN pairs, ELSE
            sb.append("CASE");
            if (args.get(0) != null) {
                sb.append(" ").append(renderExpression(args.get(0)));
            }
            int i = 1;
            for (; i + 1 < args.size(); i += 2) {
                sb.append(" WHEN ").append(renderExpression(args.get(i)));
                sb.append(" THEN ").append(renderExpression(args.get(i + 1)));
            }
            if (i < args.size()) {
                sb.append(" ELSE ").append(renderExpression(args.get(i)));
            }
            return sb.append(" END").toString();
        } else if (StringUtil.equalsIgnoreCase(function.getName(), "DISTINCT")) {
            return "DISTINCT " + renderExpression(args.get(0));
        }
        sb.append(function.getName()).append("(");
        for (int i = 0; i < args.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(renderExpression(args.get(i)));
        }
        return sb.append(")").toString();
    }

    public String renderArray(ExpressionArray array) throws Exception {
        throw new UnsupportedOperationException();
    }

    // Literals and parameters
    public String renderPathExpression(ColumnExpression path) {
        Value value = path.getValue();
        if (value == null) {
            return path.getName();
        } else if (value.getType() == ValueType.NULL) {
            return "NULL";
        } else if (value.getType() == ValueType.STRING || value.getType() == ValueType.DATETIME) {
            return StringUtil.quoteLiteral(value.asString(""));
        }
        return value.asString("");
    }

    public String renderCondition(SqlCondition condition) throws Exception {
        if (condition instanceof CompoundCondition) {
            CompoundCondition compound = (CompoundCondition) condition;
            String operator = compound.getOperator() == LogicalOperator.And ? " AND " : " OR ";
            return renderOperand(compound, compound.getLeft()) + operator + renderOperand(compound, compound.getRight());
        } else if (condition instanceof NotCondition) {
            return "NOT (" + renderCondition(((NotCondition) condition).getOperand()) + ")";
        } else if (condition instanceof BinaryComparison) {
            BinaryComparison comparison = (BinaryComparison) condition;
            return renderExpression(comparison.getLeft()) + " " + comparison.getOperatorText() + " "
                    + renderExpression(comparison.getRight());
        } else if (condition instanceof Subselect) {
            return "EXISTS (" + translateSubquery(((Subselect) condition).getQuery()) + ")";
        }
        throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL, 393220,
                "Conditions of type " + condition.getClass().getSimpleName() + " cannot be translated"));
    }

    // An AND inside an OR (or the reverse) keeps its parentheses
    private String renderOperand(CompoundCondition parent, Expression operand) throws Exception {
        String text = renderExpression(operand);
        boolean nested = operand instanceof CompoundCondition
                && ((CompoundCondition) operand).getOperator() != parent.getOperator();
        return nested ? "(" + text + ")" : text;
    }

    protected String convertOperand(Expression expr) throws Exception {
        return renderExpression(expr);
    }

    // Writes the condition as the WHERE clause; a USE KEYS rewrite passes what is left of it
    protected void appendCondition(SqlCondition condition) throws Exception {
        whereClause = new StringBuilder();
        if (condition != null) {
            whereClause.append(renderCondition(condition));
        }
    }

    protected String getKeyExpression(TableRef table) throws Exception {
        return "META(" + BaseProcedure.quoteIdentifier(table.getAlias()) + ").id";
    }

    protected String getKeyExpressionAlt(TableRef table) throws Exception {
        return getKeyExpression(table);
    }

    public abstract QueryOptions createOptions(ParseContext context);

    public abstract QueryOptions createOptions(String statement);
}
