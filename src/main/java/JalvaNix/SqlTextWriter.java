package JalvaNix;

/**
 * Query options that write a statement tree back as plain SQL text.
 */
public class SqlTextWriter extends QueryOptions {
    private final SqlRendererBase renderer;
    private RenderContext context = RenderContext.DEFAULT;
    private String text;

    public SqlTextWriter(SqlRendererBase renderer) {
        super(new ParserState());
        this.renderer = renderer;
    }

    @Override
    public void setContext(RenderContext context) {
        this.context = context;
    }

    @Override
    public QueryOptions copy() {
        SqlTextWriter copy = new SqlTextWriter(renderer);
        copy.context = context;
        return copy;
    }

    @Override
    public String getType() {
        return "SQL";
    }

    @Override
    public boolean isCollectErrors() {
        return false;
    }

    @Override
    public void build(ParsedStatement node) throws PrefixedException {
        StringBuilder sb = new StringBuilder();
        writeStatement(node, sb);
        text = sb.toString();
    }

    @Override
    public String getQuery() {
        return text;
    }

    @Override
    public String format(ParsedStatement node) throws Exception {
        build(node);
        return getQuery();
    }

    private void writeStatement(ParsedStatement node, StringBuilder sb) throws PrefixedException {
        if (node instanceof QueryNode) {
            writeQuery((QueryNode) node, sb);
        } else if (node instanceof InsertStatement) {
            InsertStatement insert = (InsertStatement) node;
            sb.append(insert.getVerb()).append(" INTO ");
            writeTable(insert.getTable(), sb);
            if (insert.getColumns().size() > 0) {
                sb.append(" (");
                writeList(insert.getColumns(), sb);
                sb.append(")");
            }
            if (insert.getSelect() != null) {
                sb.append(" ");
                writeQuery(insert.getSelect(), sb);
            } else {
                sb.append(" VALUES ");
                if (insert.getRows().size() == 0) {
                    // built in code: each column carries its value
                    sb.append("(");
                    for (int i = 0; i < insert.getColumns().size(); i++) {
                        sb.append(i > 0 ? ", " : "");
                        writeExpression(insert.getColumns().get(i).getBindValue(), sb);
                    }
                    sb.append(")");
                }
                for (int i = 0; i < insert.getRows().size(); i++) {
                    sb.append(i > 0 ? ", (" : "(");
                    writeList(java.util.Arrays.asList(insert.getRows().get(i)), sb);
                    sb.append(")");
                }
            }
        } else if (node instanceof UpdateStatement) {
            UpdateStatement update = (UpdateStatement) node;
            sb.append("UPDATE ");
            writeTable(update.getTable(), sb);
            sb.append(" SET ");
            writeAssignments(update.getFields(), sb);
            if (update.getFromTables() != null && update.getFromTables().size() > 0) {
                sb.append(" FROM ");
                writeList(update.getFromTables(), sb);
            }
            writeWhere(update.getWhere(), sb);
        } else if (node instanceof DeleteStatement) {
            sb.append("DELETE FROM ");
            writeTable(node.getTable(), sb);
            writeWhere(node.getWhere(), sb);
        } else if (node instanceof StoredProcedureCall) {
            sb.append("EXEC ");
            writeTable(node.getTable(), sb);
            for (int i = 0; i < node.getFields().size(); i++) {
                Identifier arg = (Identifier) node.getFields().get(i);
                sb.append(i > 0 ? ", " : " ");
                if (arg.getName() != null) {
                    sb.append(arg.getName()).append(" = ");
                }
                writeExpression(arg.getBindValue(), sb);
            }
        } else if (node instanceof CallStatement) {
            sb.append("CALL ");
            writeTable(node.getTable(), sb);
            sb.append("(");
            writeList(node.getExpressions(), sb);
            sb.append(")");
        } else if (node instanceof MergeStatement) {
            writeMerge((MergeStatement) node, sb);
        } else if (node instanceof TableStatement) {
            // the table made on the destination, keyed by the document id
            sb.append("CREATE TABLE IF NOT EXISTS ");
            writeTable(node.getTable(), sb);
            sb.append(" (").append(quoteName(BaseProcedure.documentIdField("."))).append(" VARCHAR PRIMARY KEY)");
        } else if (node instanceof RemainingText) {
            sb.append(((RemainingText) node).getText());
        } else {
            throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL,
                "Cannot write statement " + node.getClass().getSimpleName()));
        }
    }

    private void writeQuery(QueryNode query, StringBuilder sb) throws PrefixedException {
        if (query instanceof CompoundNode) {
            CompoundNode compound = (CompoundNode) query;
            writeQuery(compound.getLeft(), sb);
            sb.append(" ").append(compound.getSetOperator().name().replace('_', ' ')).append(" ");
            boolean nested = compound.getRight() instanceof CompoundNode;
            sb.append(nested ? "(" : "");
            writeQuery(compound.getRight(), sb);
            sb.append(nested ? ")" : "");
        } else {
            FromListStatement select = (FromListStatement) query;
            sb.append("SELECT ");
            if (select.isDistinct()) {
                sb.append("DISTINCT ");
            }
            writeList(select.getColumns(), sb);
            if (select.getTables().size() == 0 && select.getTable() != null) {
                // built in code: the table set, no FROM list
                sb.append(" FROM ");
                writeTable(select.getTable(), sb);
            }
            for (int i = 0; i < select.getTables().size(); i++) {
                sb.append(i > 0 ? ", " : " FROM ");
                TableRef item = select.getTables().get(i);
                writeTable(item, sb);
                for (JoinClause join = item.getJoin(); join != null; join = join.getTable().getJoin()) {
                    sb.append(" ").append(join.getJoinType().name()).append(" JOIN ");
                    writeTable(join.getTable(), sb);
                    if (join.getCondition() != null) {
                        sb.append(" ON ");
                        writeExpression(join.getCondition(), sb);
                    }
                }
            }
            writeWhere(select.getWhere(), sb);
            if (select.getGroupBy().size() > 0) {
                sb.append(" GROUP BY ");
                writeList(select.getGroupBy(), sb);
            }
            if (select.getHaving() != null) {
                sb.append(" HAVING ");
                writeExpression(select.getHaving(), sb);
            }
        }
        if (query.getOrderBy() != null && query.getOrderBy().size() > 0) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < query.getOrderBy().size(); i++) {
                ColumnExpression item = query.getOrderBy().get(i);
                sb.append(i > 0 ? ", " : "");
                if (item instanceof SortItem) {
                    writeExpression(((SortItem) item).getExpression(), sb);
                    sb.append(((SortItem) item).isDescending() ? " DESC" : "");
                } else {
                    writeExpression(item, sb);
                }
            }
        }
        LimitClause limit = query instanceof FromListStatement ? ((FromListStatement) query).getLimitClause() : null;
        if (limit != null) {
            sb.append(" LIMIT ");
            writeExpression(limit.getOptions(), sb);
            if (limit.getElements().size() > 1) {
                sb.append(" OFFSET ");
                writeExpression(limit.getElements().get(1).getExpression(), sb);
            }
        } else {
            if (query.getLimit() >= 0) {
                sb.append(" LIMIT ").append(query.getLimit());
            }
            if (query.getOffset() > 0) {
                sb.append(" OFFSET ").append(query.getOffset());
            }
        }
    }

    private void writeMerge(MergeStatement merge, StringBuilder sb) throws PrefixedException {
        sb.append("MERGE INTO ");
        writeTable(merge.getTable(), sb);
        sb.append(" USING ");
        writeTable(merge.getUsingTable(), sb);
        sb.append(" ON ");
        writeExpression(merge.getOnCondition(), sb);
        for (MergeBase action : merge.getMergeActions()) {
            if (action instanceof MergeSelectList) {
                sb.append(" WHEN MATCHED THEN UPDATE SET ");
                writeAssignments(((MergeSelectList) action).getColumns(), sb);
            } else if (action instanceof MergeInsertAction) {
                ExpressionList<SelectColumn> values = ((MergeInsertAction) action).getValues();
                sb.append(" WHEN NOT MATCHED THEN INSERT (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i > 0 ? ", " : "").append(quoteName(values.get(i).getName()));
                }
                sb.append(") VALUES (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i > 0 ? ", " : "");
                    writeExpression(values.get(i).getBindValue(), sb);
                }
                sb.append(")");
            } else {
                sb.append(" WHEN MATCHED THEN DELETE");
            }
        }
    }

    private void writeAssignments(ExpressionList<SelectColumn> columns, StringBuilder sb) throws PrefixedException {
        for (int i = 0; i < columns.size(); i++) {
            SelectColumn column = columns.get(i);
            sb.append(i > 0 ? ", " : "");
            writeQualifier(column.getTable(), sb);
            sb.append(quoteName(column.getName())).append(" = ");
            writeExpression(column.getBindValue(), sb);
        }
    }

    private void writeWhere(SqlCondition where, StringBuilder sb) throws PrefixedException {
        if (where != null) {
            sb.append(" WHERE ");
            writeExpression(where, sb);
        }
    }

    private void writeList(java.util.List<?> items, StringBuilder sb) throws PrefixedException {
        for (int i = 0; i < items.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            Object item = items.get(i);
            if (item instanceof TableRef) {
                writeTable((TableRef) item, sb);
            } else {
                writeExpression((Expression) item, sb);
            }
        }
    }

    private void writeTable(TableRef table, StringBuilder sb) throws PrefixedException {
        if (table.isSubquery()) {
            sb.append("(");
            writeQuery(table.getSubquery(), sb);
            sb.append(")");
        } else {
            String[] parts = { table.getCatalog(), table.getSchema(), table.getName() };
            boolean first = true;
            for (String part : parts) {
                if (part != null) {
                    sb.append(first ? "" : ".").append(quoteName(part));
                    first = false;
                }
            }
        }
        if (table.isSubquery() ? table.getAlias() != null : table.aliasDiffers()) {
            sb.append(" AS ").append(quoteName(table.getAlias()));
        }
    }

    // The table qualifier of a column: its alias, or its (qualified) name
    private void writeQualifier(TableRef table, StringBuilder sb) {
        if (table != null) {
            if (table.aliasDiffers()) {
                sb.append(quoteName(table.getAlias()));
            } else {
                for (String part : new String[] { table.getCatalog(), table.getSchema() }) {
                    if (part != null) {
                        sb.append(quoteName(part)).append(".");
                    }
                }
                sb.append(quoteName(table.getName()));
            }
            sb.append(".");
        }
    }

    private void writeExpression(Expression e, StringBuilder sb) throws PrefixedException {
        if (e instanceof SelectColumn) {
            SelectColumn column = (SelectColumn) e;
            if (column instanceof StarExpression) {
                writeQualifier(column.getTable(), sb);
                sb.append("*");
                return;
            } else if (column instanceof Identifier) {
                writeQualifier(column.getTable(), sb);
                sb.append(quoteName(column.getName()));
            } else if (column instanceof FunctionCall) {
                writeFunction((FunctionCall) column, sb);
            } else {
                writeExpression(column.getExpression(), sb);
            }
            if (column.isAliased() && column.getAlias() != null
                    && !(column instanceof Identifier && column.getAlias().equals(column.getName()))) {
                sb.append(" AS ").append(quoteName(column.getAlias()));
            }
        } else if (e instanceof SortItem) {
            writeExpression(((SortItem) e).getExpression(), sb);
        } else if (e instanceof ColumnExpression) {
            ColumnExpression literal = (ColumnExpression) e;
            Value value = literal.getValue();
            if (literal.hasName()) {
                sb.append(literal.getName());
            } else if (value.getType() == ValueType.NULL) {
                sb.append("NULL");
            } else if (value.getType() == ValueType.STRING || value.getType() == ValueType.DATETIME) {
                sb.append("'").append(value.asString("").replace("'", "''")).append("'");
            } else {
                sb.append(value.asString(""));
            }
        } else if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            writeExpression(b.getLeft(), sb);
            sb.append(" ").append(b.operatorSymbol()).append(" ");
            writeExpression(b.getRight(), sb);
        } else if (e instanceof ParenthesizedExpression) {
            sb.append("(");
            writeExpression(((ParenthesizedExpression) e).getInner(), sb);
            sb.append(")");
        } else if (e instanceof ExpressionGroup) {
            sb.append("(");
            writeQuery(((ExpressionGroup) e).getQuery(), sb);
            sb.append(")");
        } else if (e instanceof ExpressionArray) {
            sb.append("(");
            writeList(java.util.Arrays.asList(((ExpressionArray) e).getItems()), sb);
            sb.append(")");
        } else if (e instanceof RangeExpression) {
            writeExpression(((RangeExpression) e).getLower(), sb);
            sb.append(" AND ");
            writeExpression(((RangeExpression) e).getUpper(), sb);
        } else if (e instanceof SubselectComparison) {
            SubselectComparison c = (SubselectComparison) e;
            writeExpression(c.getLeft(), sb);
            sb.append(" ").append(c.getOperatorText()).append(" (");
            writeQuery(c.getQuery(), sb);
            sb.append(")");
        } else if (e instanceof BinaryComparison) {
            BinaryComparison c = (BinaryComparison) e;
            writeExpression(c.getLeft(), sb);
            sb.append(" ").append(c.getOperatorText()).append(" ");
            writeExpression(c.getRight(), sb);
            if (c.getEscape() != null) {
                sb.append(" ESCAPE ");
                writeExpression(c.getEscape(), sb);
            }
        } else if (e instanceof CompoundCondition) {
            CompoundCondition c = (CompoundCondition) e;
            writeOperand(c.getLeft(), c.getOperator(), sb);
            sb.append(c.getOperator() == LogicalOperator.And ? " AND " : " OR ");
            writeOperand(c.getRight(), c.getOperator(), sb);
        } else if (e instanceof NotCondition) {
            sb.append("NOT (");
            writeExpression(((NotCondition) e).getOperand(), sb);
            sb.append(")");
        } else if (e instanceof Subselect) {
            sb.append("EXISTS (");
            writeQuery(((Subselect) e).getQuery(), sb);
            sb.append(")");
        } else {
            throw ErrorWrapper.create(new ErrorDetails(ErrorCategory.SQL,
                "Cannot write expression " + (e == null ? "null" : e.getClass().getSimpleName())));
        }
    }

    // An AND/OR operand, in parentheses when it is the other operator
    private void writeOperand(Expression operand, LogicalOperator op, StringBuilder sb) throws PrefixedException {
        boolean parens = operand instanceof CompoundCondition && ((CompoundCondition) operand).getOperator() != op;
        sb.append(parens ? "(" : "");
        writeExpression(operand, sb);
        sb.append(parens ? ")" : "");
    }

    private void writeFunction(FunctionCall f, StringBuilder sb) throws PrefixedException {
        ExpressionList<Expression> args = f.getArguments();
        if (f.isNamed("CASE")) {
            sb.append("CASE");
            if (args.get(0) != null) {
                sb.append(" ");
                writeExpression(args.get(0), sb);
            }
            int i = 1;
            for (; i + 1 < args.size(); i += 2) {
                sb.append(" WHEN ");
                writeExpression(args.get(i), sb);
                sb.append(" THEN ");
                writeExpression(args.get(i + 1), sb);
            }
            if (i < args.size()) {
                sb.append(" ELSE ");
                writeExpression(args.get(i), sb);
            }
            sb.append(" END");
        } else if (f.isNamed("CAST") && args.size() == 2) {
            sb.append("CAST(");
            writeExpression(args.get(0), sb);
            sb.append(" AS ").append(args.get(1).getValue().asString("")).append(")");
        } else if (f.isNamed("DISTINCT")) {
            sb.append("DISTINCT ");
            writeList(args, sb);
        } else {
            sb.append(f.getName()).append("(");
            writeList(args, sb);
            sb.append(")");
        }
    }

    protected String quoteName(String name) {
        if (Identifiers.isValid(name) && !SqlParserUtil.isReserved(name)) {
            return name;
        }
        return "[" + name.replace("]", "]]") + "]";
    }
}
