/*
 * Parses and holds a MERGE statement: target table, USING source, ON condition, and an ordered
 * list of WHEN MATCHED UPDATE/DELETE and WHEN NOT MATCHED INSERT actions. The token-stream
 * constructor consumes the tokens in that order and raises parse errors from the stream. accept
 * walks the target, source, condition and the columns of update and insert actions. clone rebuilds
 * the statement through copyFrom. findTable resolves names against the two tables before deferring
 * to the parent statement.
 */
package JalvaNix;

public class MergeStatement extends ParsedStatement {

    /**
     * Source table of the USING clause. It is null only in an instance built from the context-only
     * constructor and not yet filled.
     */
    private TableRef usingTable;
    /**
     * Actions in the order they appear in the text. Update actions are MergeSelectList, insert
     * actions MergeInsertAction, and delete actions MergeDeleteAction.
     */
    private ExpressionList<MergeBase> mergeActions = new ExpressionList<MergeBase>();
    /**
     * Always a SqlCondition after parsing, because parseOnCondition wraps a bare expression or
     * boolean literal.
     */
    private SqlCondition onCondition;
    
    /**
     * Leaves usingTable and onCondition null. clone uses it and then fills the fields through
     * copyFrom.
     */
    public MergeStatement(ParseContext context) {
        super(context);
    }
    
    public MergeStatement(TokenStream ts, ParseContext context) throws Exception {
        super(context);

        if (ts.isAtEnd()) {
            throw ts.error(Messages.format("Empty statement.", ts.isAtEnd()));
        }
        // Skips the leading statement keyword without checking its text.
        ts.advance();
        
        ts.expect("INTO");
        
        // The target is parsed as a from list. Its display name becomes the statement alias and
        // its table fills the inherited table field.
        FromListStatement fl = new FromListStatement(owner);
        SqlParserUtil.parseFromList(owner, fl, ts);
        
        alias = fl.getDisplayName();
        table = fl.getTable();
                
        // A target without an alias counts as missing.
        if (table == null || StringUtil.isNullOrEmpty(table.getAlias())) {
            throw ts.error(Messages.format("Expected table name but statement ended prematurely."));
        }
        
        ts.expect("USING");        
        
        fl = new FromListStatement(owner);
        SqlParserUtil.parseFromList(owner, fl, ts);
        usingTable = fl.getTable();
        
        if (usingTable == null || StringUtil.isNullOrEmpty(usingTable.getAlias())) {
            throw ts.error(Messages.format("Expected table name but statement ended prematurely."));
        }

        // An ORDER BY parsed along with the USING source is moved onto this statement's own order
        // by list.
        ExpressionList orderBy = fl.getOrderBy();
        if(orderBy != null && orderBy.size() > 0) {
        	getOrderBy().addAll(orderBy);
        }
                       
        ts.expect("ON");
        
        onCondition = parseOnCondition(ts, this);
        
        // Consumes every remaining token, so nothing may follow the last WHEN clause.
        parseMergeActions(ts);        
    }
    
    public void setMergeActions(ExpressionList<MergeBase> actions) {
        this.mergeActions = actions;
    }

    public TableRef getUsingTable() {
        return usingTable;
    }

    public SqlCondition getOnCondition() {
        return onCondition;
    }

    public ExpressionList<MergeBase> getMergeActions() {
        return mergeActions;
    }

    @Override
    public void accept(SqlVisitor v) throws Exception {
        table.accept(v);
        usingTable.accept(v);

        onCondition.process(v);
        
        for (MergeBase mb : mergeActions) {
            ExpressionList<SelectColumn> columns = null;
            
            // select list from set clause
            if (mb instanceof MergeSelectList) {
                columns = ((MergeSelectList)mb).getColumns();
            } 
            // insert list
            else if (mb instanceof MergeInsertAction) {
                columns = ((MergeInsertAction)mb).getValues();
            }
            
            if (columns != null)
            {
                for (SelectColumn expr : columns) {
                    expr.accept(v);
                }            
            }            
        }        
    }

    @Override
    public Object clone() {
        // Uses a null context and relies on copyFrom for all state.
        final MergeStatement clone = new MergeStatement(null);
        clone.copyFrom(this);
        return clone;
    }
    
    @Override
    protected void copyFrom(ParsedStatement source) {
        super.copyFrom(source);
        
        // The source must be a MergeStatement with non-null usingTable and onCondition, because
        // both are cloned without checks.
        MergeStatement other = (MergeStatement)source;
        
        this.usingTable = (TableRef)other.usingTable.clone();
        this.onCondition = (SqlCondition)other.onCondition.clone();
        
        // Each action is rebuilt by its type with a cloned column list, and the clone is appended
        // to this statement's list, which is still empty in a fresh clone.
        for (MergeBase mb : other.mergeActions) {
            MergeBase newMergeAction = null;
            if (mb.getType() == MergeAction.MERGE_UPDATE) {
                
                ExpressionList<SelectColumn> actionColumns = ((MergeSelectList)mb).getColumns();
                newMergeAction = new MergeSelectList((ExpressionList<SelectColumn>)actionColumns.clone());                
            }
            else if (mb.getType() == MergeAction.MERGE_INSERT) {
                ExpressionList<SelectColumn> actionColumns = ((MergeInsertAction)mb).getValues();
                newMergeAction = new MergeInsertAction((ExpressionList<SelectColumn>)actionColumns.clone());                
            }
            else if (mb.getType() == MergeAction.MERGE_DELETE) {
                newMergeAction = new MergeDeleteAction();
            }
            
            this.mergeActions.add(newMergeAction);
        }                        
    }
    
    @Override
    public TableRef findTable(String keyspace) {
        final TableRef usingRef = this.getUsingTable();
        final TableRef targetRef = this.getTable();
        
        // find keyspace name first
        if (StringUtil.equalsIgnoreCase(usingRef.getKeyspace(), keyspace)) {
            return usingRef;
        }
        
        if (StringUtil.equalsIgnoreCase(targetRef.getKeyspace(), keyspace)) {
            return targetRef;
        }
        
        // find keyspace alias name, if not found
        if (StringUtil.equalsIgnoreCase(usingRef.getAlias(), keyspace)) {
            return usingRef;
        }

        if (StringUtil.equalsIgnoreCase(targetRef.getAlias(), keyspace)) {
            return targetRef;
        }
        
        // Names matching neither table are resolved by the parent statement.
        return super.findTable(keyspace);                
    }
    
    private void parseMergeActions(TokenStream ts) throws Exception {
        // Each pass decides by lookahead, which leaves the stream position unchanged, then
        // consumes WHEN MATCHED THEN (three tokens) or WHEN NOT MATCHED THEN (four). Clauses may
        // repeat and come in any order. Any other token raises a syntax error.
        for (Token token=ts.peek(); !token.isEnd(); token=ts.peek()) {
            if (isWhenMatched(ts)) {
                // WHEN MATCHED THEN (UPDATE | DELETE)                
                ts.advance();ts.advance();ts.advance();
                // The token after THEN selects DELETE or UPDATE SET.
                token = ts.advance();
                // delete
                if (token.matches("DELETE")) {
                    mergeActions.add(new MergeDeleteAction());
                }
                // update
                else if (token.matches("UPDATE")) {                    
                    ts.expect("SET");
                    
                    ExpressionList<SelectColumn> columns = parseSetClause(ts, this);
                    mergeActions.add(new MergeSelectList(columns));
                }
                else {
                    throw ts.error(Messages.format("Syntax error near [{0}]", ts.position()));
                }                
            } 
            else if (isWhenNotMatched(ts)) {
                // WHEN NOT MATCHED THEN (INSERT)                
                ts.advance();ts.advance();ts.advance();ts.advance();
                ts.expect("INSERT");
                ts.expect("(");
                // columns
                ExpressionList<SelectColumn> columns = SqlParserUtil.parseColumnList(ts, this);
                ts.expect(")");
                ts.expect("VALUES");
                ts.expect("(");
                // values
                parseInsertValues(ts, columns, this);
                // )
                ts.expect(")");
                
                mergeActions.add(new MergeInsertAction(columns));
            }
            else {
                throw ts.error(Messages.format("Syntax error near [{0}]", ts.position()));
            }               
        }        
    }
    
    private static SqlCondition parseOnCondition(TokenStream ts, ParsedStatement parent) throws Exception {
        Expression e = SqlParserUtil.parseExpression(ts, parent);

        // A boolean literal condition becomes the shared TRUE or FALSE comparison.
        if (e instanceof ColumnExpression && e.getValue().getType() == ValueType.BOOLEAN) {
            if (e.getValue().matchesBoolean(true)) {
                e = BinaryComparison.TRUE;
            } else {
                e = BinaryComparison.FALSE;
            }
        }        
        else if (!(e instanceof SqlCondition)) {
            // support ON (boolean column)
            e = new BinaryComparison(e, ComparisonOperator.IS, "PREDICT TRUE", new ColumnExpression(Value.ofTrue()));
        }
        
        return (SqlCondition)e;
    }
    
    /**
     * Parses comma-separated assignments. Each must be a comparison whose left side is a column
     * and whose operator is EQUAL. Example: SET a = 1, t.b = c yields identifiers a and t.b
     * carrying the expressions 1 and c. Parsing stops at the first token that is not a comma.
     */
    private static ExpressionList<SelectColumn> parseSetClause(TokenStream ts, ParsedStatement parent) throws Exception {
        ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
        
        for (;;) {
            Token startToken = ts.peek();            
            Expression expr = SqlParserUtil.parseExpression(ts, parent);
            
            // format, (<column name> EQUAL <expression>) 
            if (expr instanceof BinaryComparison && ((BinaryComparison)expr).getLeft() instanceof Identifier) {
                if (((BinaryComparison)expr).getOperator() != ComparisonOperator.EQUAL) {
                    throw ts.error(Messages.format("Expected '=' but found '{0}'.", ((BinaryComparison)expr).getOperatorText()));
                }

                Identifier col = (Identifier)((BinaryComparison)expr).getLeft();
                Expression e = ((BinaryComparison)expr).getRight();
                columns.add(new Identifier(col.getTable(), col.getColumnName(), e));                
            }
            else {
                // startToken is captured before parsing so the error names where the bad
                // assignment began.
                throw ts.error(Messages.format("Expected a column name or ','. Found '{0}' instead.", startToken.text));
            }
            
            if (!ts.peek().matches(",")) {
                return columns;
            }
            ts.advance();
        }        
    }
    
    /**
     * Requires exactly one value per column. Example: with columns (a, b), VALUES (1) fails at the
     * end because index 1 is less than 2, and VALUES (1, 2, 3) fails before the third value
     * because index 2 is not less than 2. An empty column list fails on the first pass.
     */
    private static void parseInsertValues(TokenStream ts, ExpressionList<SelectColumn> columns, ParsedStatement parent) throws Exception {
        int index = 0;
        while (true) {
            if (index >= columns.size()) {
                throw ts.error(Messages.format("VALUES clause does not match with columns list."));
            }
            Expression expr = SqlParserUtil.parseExpression(ts, parent);
            // no expression was parsed
            if (!(expr instanceof Expression)) {
                throw ts.error(Messages.format("Expected value but statement ended prematurely."));
            }
            
            if (columns.size() > 0) {
                Identifier col = (Identifier)columns.get(index);
                columns.set(index, new Identifier(col.getTable(), col.getColumnName(), expr));
            }                            
            
            ++index;
            if (!ts.peek().matches(",")) {
                if (index < columns.size()) {
                    throw ts.error(Messages.format("VALUES clause does not match with columns list."));
                }
                return;
            }
            ts.advance();
        }        
    }
    
    /**
     * Pure lookahead: the three tokens are read with short-circuiting, and the position is always
     * restored, so the caller consumes the tokens itself.
     */
    private static boolean isWhenMatched(TokenStream ts) throws Exception {
        boolean result = false;
        
        if (ts != null && !ts.isAtEnd()) {
            int position = ts.position();
            
            if (ts.advance().matches("WHEN") && ts.advance().matches("MATCHED") && ts.advance().matches("THEN")) {
                result = true;
            }
            
            ts.reset(position);                
        }
        
        return result;        
    }
    
    /**
     * Same lookahead as isWhenMatched, but over the four tokens WHEN NOT MATCHED THEN.
     */
    private static boolean isWhenNotMatched(TokenStream ts) throws Exception {
        boolean result = false;
        
        if (ts != null && !ts.isAtEnd()) {
            int position = ts.position();

            if (ts.advance().matches("WHEN") && ts.advance().matches("NOT") && ts.advance().matches("MATCHED") && ts.advance().matches("THEN")) {
                result = true;
            }
            
            ts.reset(position);                
        }
        
        return result;
    }
}
