/*
 * Translates a parsed SQL statement into N1QL under restrictions that hold when Support Enhanced
 * SQL is off. Implicit joins, non-equality joins and joins not on a primary key are recorded as
 * errors, and a join on a key column becomes ON KEYS. A single plain table filtered by WHERE gets
 * a USE KEYS clause built from that condition. afterFromClause tries this first and sets
 * useKeysApplied, which stops visitNode from adding a second clause. Tables with a non-empty key
 * prefix are collected in keyFilters while FROM and joins are rendered, and each visit ANDs their
 * predicates onto the WHERE clause. duplicate, clone and createOptions produce fresh formatters
 * that share the same options, schemas and metadata.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Translates SQL to N1QL for queries without Support Enhanced SQL.
 */

public class LegacyStatementFormatter extends CouchbaseQueryTranslator {

    /**
     * Tables whose key prefix is non-empty. buildFromClause and renderTableReference add to it,
     * and appendKeyFilters turns each entry into a WHERE predicate.
     */
    protected ArrayList<TableRef> keyFilters = new ArrayList<TableRef>();
    /**
     * Copied into each duplicate by copyInto. setTtlExposed is its only setter in this class.
     */
    protected boolean ttlExposed = false;
    /**
     * Set by afterFromClause once it has handled a simple key scan, so that visitNode does not add
     * another USE KEYS clause for the same statement.
     */
    protected boolean useKeysApplied;

    public LegacyStatementFormatter(QueryOptions options, Hashtable<String, TableSchema> schemaCache, SchemaCache metadata) {
        super(options, schemaCache, metadata);
    }
    
    /**
     * Every join must carry a condition, which renderJoin then requires to be a key equality.
     */
    @Override
    protected boolean allowsConditionlessJoins() {
        return false;
    }

    public void setTtlExposed(boolean value) {
        ttlExposed = value;
    }
    
    /**
     * Rewrites whereClause so that each keyed table adds a predicate made of its quoted alias, a
     * dot and its key prefix. Example: WHERE "a = 1" plus a table t with prefix P gives "(a = 1)
     * AND (" + quoted t + ".P)". With no existing WHERE there are no parentheses, and two tables
     * are joined by " AND ". An empty keyFilters leaves whereClause as it is.
     */
    protected void appendKeyFilters() throws PrefixedException {
        if (keyFilters.size() > 0) {
            // A null or zero-length whereClause counts as absent, so the prefix predicates then
            // form the whole clause.
            boolean hasExistingWhere = whereClause != null && whereClause.length() > 0;
            
            StringBuilder finalWhereClause = new StringBuilder();
            
            if (hasExistingWhere) {
                finalWhereClause.append("(");
                finalWhereClause.append(whereClause.toString());
                finalWhereClause.append(") AND (");
            }
            
            boolean first = true;
            for (TableRef tableRef : keyFilters) {
            	if (!first) {
            		finalWhereClause.append(" AND ");
            	}
            	first = false;
            	
                String keyPrefix = getKeyPrefix(tableRef);
                finalWhereClause.append(BaseProcedure.quoteIdentifier(tableRef.getAlias()));
                finalWhereClause.append(".");
                finalWhereClause.append(keyPrefix);
            }
            
            if (hasExistingWhere) {
                finalWhereClause.append(")");
            }
            
            whereClause = finalWhereClause;
        }
    }

    /**
     * A key scan needs a WHERE clause and a simple from list with exactly one plain table.
     * Implicit joins, function calls, subqueries, UNNEST and index hints each rule it out.
     */
    protected boolean isSimpleKeyScan(FromListStatement fromList) {
        if (fromList.getWhere() == null) {
            return false;
        }
        
        if (!fromList.isSimple()) {
            return false;
        }
        
        if (fromList.getTables().size() > 1) {
            return false; // cannot do this with more than one table
        }
        
        TableRef table = fromList.getTable();
        if(table == null) {
        	return false; // must be a table
        }
        
        if (table.getFunctionCall() != null) {
            return false; // not allowed on functions
        }
        
        if (table.getSubquery() != null) {
            return false; // cannot do this with a subquery
        }
        
        if (table.getUnnestPath() != null) {
            return false; // not allowed on unnest
        }

        if (table.getIndexHint() != null) {
            return false; // does not make sense with an index hint
        }

        return true;
    }
    
   	
    /**
     * Returns the clause's literal keys. With enhanced SQL and a usable key candidate, each key is
     * cut down to its first segment using the clause's segment count, and the entries of the array
     * from getKeys are overwritten in place. A null return, when any key cannot be split, makes
     * appendUseKeys skip the USE KEYS clause.
     */
    protected String[] resolveKeys(UseKeysClause clause) { 
    	Expression keyExpression = clause.getExpression();
    	
    	// A key candidate is usable only when the bound key expression is absent or is itself a
    	// SqlCondition. appendUseKeys repeats this test.
    	final boolean isKeyCandidate =  (clause.isKeyCandidate() && (keyExpression == null|| keyExpression instanceof SqlCondition));
    	
    	String[] keys = clause.getKeys(); 

    	if (isKeyCandidate && enhancedSql) {
    		// keep only the first segment of each key
    		int segments = clause.getSegmentCount(); 
    		
	    	for (int i = 0; i < keys.length; i++) {
	    		String[] keyParts = BaseProcedure.splitSegments(keys[i], segments);
	    		
	    		if (keyParts == null) {
	    			return null;
	    		}
	    		
	    		keys[i] = keyParts[0];
	    	}
    	}
    	
    	return keys;
    }

    
    /**
     * Binds a fresh UseKeysClause to the current statement and condition, then writes " USE KEYS
     * [k1,k2]" to the shared output buffer at its current position. Example: keys {"a", "b"} give
     * " USE KEYS [" + identifier a + "," + identifier b + "]". Without usable keys it writes
     * nothing beyond the optional fallback condition.
     */
    protected void appendUseKeys(Expression condition, boolean cloneActive, boolean enforceKeyCandidate) throws Exception {
    	if (condition == null) {
    		return;
    	}

    	// Use the node to bind the expression (to get the table).
    	UseKeysClause useKeysClause = new UseKeysClause(metadata, tableSchemas);
        useKeysClause.bind(statement, condition);  
        
        Expression keyExpression = useKeysClause.getExpression();
    	final boolean isKeyCandidate = (useKeysClause.isKeyCandidate() && (keyExpression == null|| keyExpression instanceof SqlCondition));
        String[] keys = resolveKeys(useKeysClause);
        
        // Both calls in this class pass false for cloneActive, so here this branch only returns.
        if (!isKeyCandidate || keys == null) {
            if (cloneActive && (condition instanceof SqlCondition)) {
                appendCondition((SqlCondition)condition);
            }
            return;
        }

        // With enforceKeyCandidate the bound key expression is also emitted as an ordinary
        // condition before the USE KEYS text.
        if (enforceKeyCandidate) {
            appendCondition((SqlCondition)keyExpression);
        }   
        
        output.append(" USE KEYS [");

        int i = 0;
        for (String key : keys) {
            if (i++ > 0) {
                output.append(",");
            }
            StringUtil.appendIdentifier(key, true, output);
        }
        
        output.append("]");
    }
    
	/**
	 * Multi-table FROM lists are only recorded as errors, so the base visit still runs and later
	 * errors can also be collected.
	 */
	@Override
	public void visitNode(QueryNode node) throws Exception {
        if (node instanceof FromListStatement) {
        	FromListStatement flStmt= (FromListStatement) node;
        	if (flStmt.getTables().size()>1) {
        		recordError("Implicit joins are not supported when querying without Support Enhanced SQL", flStmt);	            			
        	}
        }

    	super.visitNode(node);  
    
        // a simple query statement that has not used its keys yet gets a USE KEYS clause
        // from its condition.
        if (!useKeysApplied && node instanceof FromListStatement) {
        	// The fallback applies only when afterFromClause has not already handled the
        	// statement. It passes true for enforceKeyCandidate, unlike afterFromClause, which
        	// passes it only without enhanced SQL.
        	if (isSimpleKeyScan((FromListStatement)node)) {
        		appendUseKeys(node.getWhere(), false, true);
        	}
		}
        // Runs after every node visit, once USE KEYS handling is done.
        appendKeyFilters();
    }
	
	@Override
	protected void afterFromClause() throws PrefixedException {
    	// Called once the FROM text is written, so a USE KEYS clause lands directly after the
    	// keyspace.
    	if (!(statement instanceof FromListStatement)) {
    		return;
    	}
    	
    	if (isSimpleKeyScan((FromListStatement)statement)) {
    		try {
    			appendUseKeys(statement.getWhere(), false, !enhancedSql);
    		}
    		catch (PrefixedException e) {
    			// PrefixedException is rethrown as is, so that only other exception types are
    			// wrapped with SQL code 393220.
    			throw e;
    		}
    		catch (Exception e) {
    			throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL, 393220, 
    					"Error during USE KEYS processing: " + StringUtil.getMessage(e)));
    		}

    		// Set even when appendUseKeys wrote nothing because the keys were unusable, so
    		// visitNode will not try again for this formatter.
    		useKeysApplied = true;
    	}	
	}
	
    @Override
    protected String renderEnhancedUnnest(String aliasSql, String unnestSql, String tablePath, boolean isOptional, boolean perParent) throws PrefixedException {
    	// isOptional and perParent are not used here. The output is " UNNEST " + quoted tablePath
    	// + "." + unnestSql + " AS " + quoted alias.
    	return " UNNEST " + BaseProcedure.quoteIdentifier(tablePath) + "." + unnestSql + " AS " + BaseProcedure.quoteIdentifier(aliasSql);
    }
    
    @Override
    protected String renderDocumentKey(String tablePath) throws PrefixedException {
        // An empty child path means the table is the root document, whose key is META(root
        // alias).id. The root alias is the unnestPlan entry under "".
        String metaTable = metadata.getChildPath(tablePath);
        if (StringUtil.isNullOrEmpty(metaTable)) {
            return "META(" + BaseProcedure.quoteIdentifier(unnestPlan.get("").alias) + ").id";
        }

        ArrayList<String> unnestPositions = new ArrayList<String>();
        
        // Walks from the table's child path up the parentPath chain, collecting aliases innermost
        // first, until the parent path is null or empty. Every path on the chain must have an
        // unnestPlan entry.
        while (!StringUtil.isNullOrEmpty(metaTable)) {
            unnestPositions.add(unnestPlan.get(metaTable).alias);
            metaTable = unnestPlan.get(metaTable).parentPath;
        }
        
        // format is CONCAT(META(table).id, '$', TOSTRING(UNNEST_POSITION(x)), ...)
        
        StringBuilder keyPositionBuffer = new StringBuilder();
        // Example: child alias u2 whose parent u1 has parentPath "" gives the list [u2, u1]. The
        // output is CONCAT(META(root).id, '$', TOSTRING(UNNEST_POSITION(u1)), '$',
        // TOSTRING(UNNEST_POSITION(u2))), with every alias quoted.
        keyPositionBuffer.append("CONCAT(").append("META(" + BaseProcedure.quoteIdentifier(unnestPlan.get("").alias) + ").id");

        // the list is backwards to account for innermost first
        for (int i = unnestPositions.size() - 1; i >= 0; --i) {
            keyPositionBuffer
            .append(", '").append('$')
            .append("', TOSTRING(UNNEST_POSITION(")
            .append(BaseProcedure.quoteIdentifier(unnestPositions.get(i)))
            .append("))");
        }
        
        keyPositionBuffer.append(")");

        return keyPositionBuffer.toString();
    }

    @Override
    protected String renderDocumentValue(String tablePath) throws PrefixedException {
        // Without an unnest plan the value expression is an empty string.
        if (unnestPlan == null) {
            return "";
        }

        String unnestTable = metadata.getChildPath(tablePath);
        return BaseProcedure.quoteIdentifier(unnestPlan.get(unnestTable).alias);
    }
    
    @Override
    protected String renderKeyspaceName(String tablePath) throws PrefixedException {
    	// Builds bucket[.scope][.collection], quoting each part and leaving out an empty scope or
    	// collection. Example: bucket b and scope s with no collection give quoted b + "." +
    	// quoted s.
    	String keyspace = this.metadata.getBucket(tablePath);
    	String scope = this.metadata.getScope(tablePath);
    	String collection = this.metadata.getCollection(tablePath);

        String keyspaceName = BaseProcedure.quoteIdentifier(keyspace);
        if(!StringUtil.isNullOrEmpty(scope)) {
	    	keyspaceName+="." + BaseProcedure.quoteIdentifier(scope);		
        }
        
        if(!StringUtil.isNullOrEmpty(collection)) {
	    	keyspaceName+="." + BaseProcedure.quoteIdentifier(collection);		
        }
		
		return keyspaceName;		
    }
    
    /**
     * Also records the keyed table whose key prefix is added to the key filters.
     */
    @Override
    protected void buildFromClause() throws PrefixedException {
    	// The base FROM clause is written first, and the key filter is then chosen from the join
    	// analysis it built.
    	super.buildFromClause();
    	
        // determine the key type prefix (if any) for the FROM clause. we need to save
        // this to add key filters if needed.
        TableRef keyedTable = null;
        for (TableRef t: joinAnalysis.getTables()) {
            if (joinAnalysis.isKeyed(t)) {
                keyedTable = t;
                break;
            }
        }
        
        // If no table in the join is keyed, a reference built from the bucket, scope and root
        // alias stands in, so the bucket-level key prefix can still be filtered.
        if (keyedTable == null) {
            // no keyed table, build one from the bucket and scope
        	keyedTable = TableRef.builder(joinAnalysis.getBucket()).
        			schema(joinAnalysis.getScope()).alias(joinAnalysis.getRootAlias()).build();
        }
        
        String keyPrefix = getKeyPrefix(keyedTable);
        // getKeyPrefix must not return null, because equals is called on its result.
        if (!keyPrefix.equals("")) {
            keyFilters.add(keyedTable);
        }
    }
    
	@Override
	protected String renderNestedPath(String[] params) throws PrefixedException {
		// Global function names are either one name or "default" (any case) plus a name. Example:
		// ["default","f"] gives "default:" + quoted f, while ["other","f"] raises SQL error
		// 393220.
		if (params.length == 2 && !StringUtil.equalsIgnoreCase(params[0], "default")) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().
					category(ErrorCategory.SQL).code(393220).
					message("Global user-defined function names must be of the form `function` or `default" + functionPathSeparator + "function`").build());
		}
		
		if (params.length>3) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().
					category(ErrorCategory.SQL).code(393220).
					message("Scoped user-defined function names must be of the form `bucket" + functionPathSeparator + "scope" + functionPathSeparator + "function`").build());
		}
		
		if (params.length == 2){
            return "default:" + BaseProcedure.quoteIdentifier(params[1]);
		}else {
			// Three parts map to "default:" + quoted bucket.scope.function.
			return "default:" + BaseProcedure.quoteIdentifier(params[0]) + "." + BaseProcedure.quoteIdentifier(params[1]) + "." + BaseProcedure.quoteIdentifier(params[2]);
		}		
	}

    /**
     * Verifies that the specified expression is a key column of the specified table.
     */
    private boolean isKeyJoinCondition(TableRef table, Expression expr) throws PrefixedException {
        // True only for a column identifier that resolves to the same alias as the table and is a
        // key field in that table's schema. A table without a schema yields false.
        if (!(expr instanceof Identifier)) {
            return false;
        }
        
        Identifier identifierExpr = (Identifier)expr;
        TableRef identifierTable = resolveTable(identifierExpr.getTable());
        
        if (!identifierTable.getAlias().equals(table.getAlias())) {
            return false;
        }

        TableSchema schema = this.findSchema(table);
        if (schema == null) {
            return false;
        }
        
        return BaseProcedure.isKeyField(schema.getColumn(identifierExpr.getColumnName()));
    }
    
	@Override
	protected String renderTableReference(TableRef table) throws Exception {
		// plain tables with a key prefix get a key filter
		if (table.getSubquery() == null && table.getUnnestPath() == null && table.getFunctionCall() == null){ 
			if(!getKeyPrefix(table).equals("")){
				keyFilters.add(table);
			}
		}
		return super.renderTableReference(table);
	}
	
	@Override
	public String renderJoin(JoinClause join) throws Exception {
		// Without enhanced SQL only equality join conditions are allowed
		SqlCondition condition = join.getCondition();
		// Each rejection records an error and returns an empty join text instead of throwing, so
		// translation continues and can gather further errors.
		if (!(condition instanceof BinaryComparison)) {
			recordError("Non-trivial join conditions are not supported when querying without Support Enhanced SQL", join);
			return "";
		}
		
		BinaryComparison comparison = (BinaryComparison) condition;
		TableRef table = join.getTable();
		if(table.isUnnest() || table.isSubquery() ||  table.isFunction()) {
			recordError("Joins on complex tables are not supported when querying without Support Enhanced SQL", join);
			return "";			
		}
		
		if(comparison.getOperator() != ComparisonOperator.EQUAL) {
			recordError("Joins can only have equality conditions when querying without Support Enhanced SQL", join);
			return "";						
		}
		Expression left = comparison.getLeft();
		Expression right = comparison.getRight();
		Expression userKeyExpr=null;
		// Whichever side is the joined table's key column is dropped, and the other side becomes
		// the ON KEYS expression. Example: JOIN b ON a.ref = b.id with b.id as key gives "
		// <keyword> <b> ON KEYS " + converted a.ref.
		if(isKeyJoinCondition(table, left)) {
			userKeyExpr = right;
		}else if (isKeyJoinCondition(table, right)) {
			userKeyExpr = left;
		}
		else {
			if(userKeyExpr == null) {
				recordError("Joins not involving a primary key are not supported when querying without Support Enhanced SQL", join);
				return "";						
			}
		}							
		StringBuilder builder=new StringBuilder();			
		
		builder.append(" ").append(join.getKeyword());
		builder.append(" ").append(renderTableReference(table));	
		
		if(userKeyExpr!=null)
		{
			builder.append(" ON KEYS ").append(this.convertOperand(userKeyExpr));
		}else{
			builder.append(" ON ").append(renderCondition(join.getCondition()));	
		}
		
		return builder.toString();
	}

	/**
	 * Apart from the base state, only ttlExposed is copied, so keyFilters and useKeysApplied start
	 * fresh in the copy.
	 */
	protected void copyInto(LegacyStatementFormatter emptyQuery) {		
		super.copyInto(emptyQuery);
		emptyQuery.ttlExposed = this.ttlExposed;	
	}
    
    protected LegacyStatementFormatter duplicate() {
    	// The copy shares the same options, tableSchemas and metadata references as this
    	// formatter.
    	LegacyStatementFormatter emptyQuery = new LegacyStatementFormatter(options, tableSchemas, metadata);	
		this.copyInto(emptyQuery);		
		return emptyQuery;
    }
    
	@Override
	public QueryOptions createOptions(ParseContext context) {
		// Ignores the parse context and delegates with an empty statement text.
		return createOptions("");
	}
	
	@Override
    public QueryOptions createOptions(String statement) {
		// The statement text is not used. Each call attaches its own duplicate translator to a new
		// N1qlQueryType.
		QueryOptions opts = new N1qlQueryType();
		opts.setTranslator(duplicate());
		return opts;
	}
    
    @Override
	protected Object clone() throws CloneNotSupportedException {
		// Returns a duplicate rather than a field-by-field Object copy.
		return this.duplicate();
	}
}
