/*
 * Parses and represents an UPDATE statement in one of two forms. One is a SET list of column =
 * value assignments, followed by optional limit, FROM, WHERE and trailing clauses. The other is a
 * parenthesized column list assigned from a SELECT. The token-stream constructor drives the parse.
 * The assignment form stores each target as an Identifier that carries its new value, while the
 * select form checks the column count and rejects '*'. The node exposes fields, where, from tables
 * and select source to visitors and rewriting, and clone copies each part.
 */
package JalvaNix;

public class UpdateStatement extends ParsedStatement {
    /**
     * Holds either the assignment targets with their values or the column list of the select form;
     * null until parsed or set.
     */
    private ExpressionList<SelectColumn> columns;
    private SqlCondition where;
    /**
     * Starts as an empty list, so accept and copyFrom can walk or clone it even when no FROM was
     * parsed.
     */
    private ExpressionList<TableRef> fromTables = new ExpressionList<TableRef>();
    private QueryNode selectSource;
    private LimitClause limitClause;
    
    public UpdateStatement(ParseContext owner) {
        super(owner);
    }

    public LimitClause getLimitClause() {
        return limitClause;
    }
    
    public UpdateStatement(TokenStream parser, ParseContext owner) throws Exception {
        super(owner);

        // Consumes the current token so that parsing continues at the table reference.
        parser.advance();
        parseTable(parser);
        Token token = parser.peek();

        if (token.is("SET")) {
            parser.advance();

            // After SET, an opening parenthesis selects the column-list form; any other token
            // starts the assignment list.
            if (parser.peek().is(Token.OPEN_PAREN.text)) {
                parseSelectSource(parser, owner);
            } else {
                parseAssignments(parser);
                // The clauses are looked for in this order: limit, then FROM, then WHERE, then the
                // trailing clauses.
                limitClause = SqlParserUtil.parseLimit(parser, this);

                if (parser.peek().is("FROM")) {
                    parser.advance();
                    FromListStatement fromList = new FromListStatement(null);
                    SqlParserUtil.parseFromList(owner, fromList, parser);
                    // Replaces the default empty list with the parsed tables.
                    this.fromTables = fromList.getTables();
                }

                where = SqlParserUtil.parseWhere(parser, this);
                SqlParserUtil.parseTrailingClauses(this, parser);    
            }
        } else if (token.is(Token.OPEN_PAREN.text)) {
            // Without SET, text such as "UPDATE t (a, b) = (SELECT ...)" is accepted too.
            parseSelectSource(parser, owner);
        } else {
            // Any other token after the table, e.g. WHERE, is quoted in the error.
            throw parser.error(Messages.format("Incorrect syntax near '{0}'.",
                    new Object[] { token.text }));
        }
    }

    // Parses "(col, ...) = (SELECT ...)"
    private void parseSelectSource(TokenStream parser, ParseContext owner) throws Exception {
        // Consumes the opening parenthesis the caller checked for.
        parser.advance();
        columns = SqlParserUtil.parseColumnList(parser, this);
        parser.expect(Token.CLOSE_PAREN.text);
        
        // The '=' is optional, so "(a, b) (SELECT ...)" parses the same way.
        if (parser.peek().is("=")) {
            parser.advance();
        }
        
        // If no SELECT follows, selectSource stays null and only the column list is kept, without
        // an error here.
        if (SqlParserUtil.isSelectStart(parser)) {
            selectSource = SqlParserUtil.parseSelect(parser, owner);
            
            // Columns are paired by position, so (a, b) = (SELECT x FROM t) fails here because 2
            // differs from 1.
            if (selectSource.getColumns().size() != columns.size()) {
                throw parser.error(Messages.localize("SQL column count does not match."));
            }
            
            for (int i = 0; i < columns.size(); i++) {
                // A '*' on either side at any position is rejected, since it cannot be paired with
                // a single column.
                if (columns.get(i).getName().equals("*")
                        || selectSource.getColumns().get(i).getName()
                                .equals("*")) {
                    throw Messages
                            .newError("Column name '*' cannot be used for UPDATE-SELECT query.");
                }
            }
        }
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);

        // table is the field filled in by parseTable during construction.
        visitor.visit(table);

        for (SelectColumn column : columns) {
            visitor.visit(column);
        }

        visitor.visit(where);

        if (fromTables != null) {
            for (TableRef table : fromTables) {
                visitor.visit(table);
            }
        }

        if (selectSource != null) {
            selectSource.accept(visitor);
        }
    }

    @Override
    public ExpressionList<SelectColumn> getFields() {
        // Falls back to the parent's fields only when nothing was parsed or set here.
        if (columns != null) {
            return columns;
        }

        return super.getFields();
    }

    @Override
    public void setFields(ExpressionList<SelectColumn> fields) {
        columns = fields;
    }

    @Override
    public SqlCondition getWhere() {
        return where;
    }

    @Override
    public void setWhere(SqlCondition newWhere) {
        where = newWhere;
    }

    @Override
    public void attachWhere(SqlCondition expr) {
        // A second condition is ANDed onto the existing one: where a = 1 plus b = 2 becomes a = 1
        // AND b = 2.
        if (where == null) {
            where = expr;
        } else {
            where = new CompoundCondition(
                    where,
                    LogicalOperator.And,
                    expr);
        }
    }

    public QueryNode getSelectSource() {
        return selectSource;
    }
    
    public ExpressionList<TableRef> getFromTables() {
        return fromTables;
    }

    public void setFromTables(ExpressionList<TableRef> fromTables) {
        this.fromTables = fromTables;
    }

    @Override
    public Object clone() {
        // The copy starts with a null owner, and copyFrom then fills in its state.
        UpdateStatement clone = new UpdateStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(ParsedStatement a) {
        super.copyFrom(a);
        UpdateStatement sourceUpdate = (UpdateStatement) a;
        // Each part is cloned rather than shared, so editing the copy's tree leaves the original
        // alone; null parts stay null.
        selectSource = sourceUpdate.selectSource == null ? null : (QueryNode) sourceUpdate.selectSource
                .clone();
        columns = sourceUpdate.columns == null ? null : (ExpressionList<SelectColumn>) sourceUpdate.columns
                .clone();
        where = sourceUpdate.where == null ? null : (SqlCondition) sourceUpdate.where.clone();
        // Unlike the other parts, fromTables is cloned without a null check, since it starts as an
        // empty list.
        fromTables = (ExpressionList<TableRef>) sourceUpdate.fromTables
                .clone();
        limitClause = sourceUpdate.limitClause == null ? null : (LimitClause) sourceUpdate.limitClause
        .clone();
    }
    
    private void parseTable(TokenStream parser) throws Exception {
        TableRef ref = SqlParserUtil.parseTableRef(parser, owner);
        
        // A missing name, e.g. text that ends right after the first token, is reported as a
        // premature end.
        if (StringUtil.isNullOrEmpty(ref.getName())) {
            throw parser.error(Messages
                    .localize("Expected table name but statement ended prematurely."));
        }
        
        // The parsed name becomes the alias, and the table is rebuilt from its catalog, its schema
        // and that name.
        alias = ref.getName();
        table = TableRef.builder(ref.getCatalog(), ref.getSchema(), alias).build();
    }

    // Parses "col = value, ..." into column references carrying their new values
    private void parseAssignments(TokenStream parser) throws Exception {
        columns = new ExpressionList<SelectColumn>();
        
        while (true) {
            // The token is taken before parsing so the error can quote where the bad expression
            // began.
            Token token = parser.peek();
            // Each assignment is parsed as an ordinary expression, so "a = 1" arrives as an
            // equality comparison.
            Expression expr = SqlParserUtil.parseExpression(parser, this);
            
            if ((expr instanceof BinaryComparison)
                    && ((BinaryComparison) expr).getLeft() instanceof Identifier) {
                // A column on the left with another operator, e.g. "a > 1", gets the specific '='
                // error.
                if (((BinaryComparison) expr).getOperator() != ComparisonOperator.EQUAL) {
                    throw parser.error(Messages.format("Expected '=' but found '{0}'.",
                            new Object[] { ((BinaryComparison) expr).getOperatorText() }));
                } else {
                    BinaryComparison item = (BinaryComparison) expr;
                    Identifier column = (Identifier) item.getLeft();
                    // The new Identifier keeps the column's table and name and carries the right
                    // side as its value, so "t.a = b + 1" becomes column t.a holding b + 1.
                    Identifier newColumn = new Identifier(column.getTable(),
                            column.getName(), item.getRight());
                    columns.add(newColumn);
                }
            } else {
                throw parser.error(Messages.format(
                        "Expected column=value expression but found '{0}'.",
                        new Object[] { token.text }));
            }

            // A comma continues the list; any other token ends it and is left for the limit, FROM
            // and WHERE parsing.
            if (parser.peek().is(",")) {
                parser.advance();
            } else {
                break;
            }
        }
    }
}
