package JalvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses supply the conditionless-join policy and the enhanced-SQL renderings of UNNEST,
 * document keys, document values and nested function paths.
 */
public abstract class CouchbaseQueryTranslator extends BaseQueryTranslator {
	/**
	 * Error that build rethrows; recordError sets it only when collection is off and nothing is
	 * stored yet, but some paths overwrite it directly.
	 */
	protected Exception lastError;

	/**
	 * True only while the base select list is rendered, so renderColumn knows when to append an AS
	 * alias.
	 */
	protected boolean inSelectList;
	/**
	 * One entry per output column, filled by renderSelect, including a VARCHAR entry for each
	 * DOCUMENT(*) column that is dropped from the select list.
	 */
	protected ArrayList<ProjectionEntry> projections;
	/**
	 * Recreated on every translate call; while it reports a family, renderTableName and
	 * renderFromClause return "(ERROR)" and buildFromClause replaces the SQL.
	 */
	protected TableFamilyAnalyzer joinAnalysis;
	/**
	 * Set only when the analysis reports a family; read by buildFromClause.
	 */
	protected UnnestPlan unnestPlan;
	/**
	 * Alias of the last DOCUMENT(*) column seen by renderSelect; null when there is none.
	 */
	private String documentAlias;
	/**
	 * Set in translate when the FROM list has more than one source or the query has any join; it
	 * decides table-prefix stripping and projection flags in renderSelect.
	 */
	private boolean multiSource;
	/**
	 * When true, a column missing from the schema gets metadata from createColumnMetadata instead
	 * of the lookup exception propagating.
	 */
	private boolean lenientSchema;
	/**
	 * Tried for every plain function name; an empty result makes renderFunction fall back to base
	 * rendering.
	 */
	private N1qlFunctionTranslator functionRenderer;
	protected SchemaCache metadata;
	/**
	 * Keyed by lower-case table name, because findSchema lowercases before looking up.
	 */
	protected Hashtable<String, TableSchema> tableSchemas;
	/**
	 * Splits field names into nested path segments when identifiers are rendered and when column
	 * metadata is synthesised.
	 */
	protected String pathSeparator;
	/**
	 * Joins a parent unnest key to its child name; buildFromClause strips the parent key plus this
	 * separator to get the child name.
	 */
	protected String flatSeparator;
	/**
	 * A function name containing this separator is rendered through renderNestedPath rather than
	 * the N1QL function table.
	 */
	protected String functionPathSeparator;
	/**
	 * The four strict flags: when one is true, comparisons whose left operand has that type are
	 * written without operand conversion.
	 */
	protected boolean strictBooleanCompare;
	protected boolean strictDateCompare;
	protected boolean strictNumberCompare;
	protected boolean strictStringCompare;
	/**
	 * Selects the subclass renderings for UNNEST, document keys and document values instead of the
	 * plain META and UNNEST forms.
	 */
	protected boolean enhancedSql;

	// KeyExpressionMode=1: identifier rendered as raw schema field path (no aliases)
	protected int keyExpressionMode;

	// Error collection
	protected boolean collectErrors;
	/**
	 * Null until setCollectErrors(true); copyInto can make several translators share one list.
	 */
	protected ArrayList<Object> collectedErrors;

	/**
	 * Defaults are non-strict comparisons, "." for field paths and function paths, and "_" between
	 * unnest parent and child names.
	 */
	public CouchbaseQueryTranslator(QueryOptions options, Hashtable<String, TableSchema> tableSchemas,
			SchemaCache metadata) {
		super(options);
		// Must run before any error can be recorded, since recordError reads collectedErrors when
		// collection is on.
		setCollectErrors(options.isCollectErrors());
		lastError = null;
		inSelectList = false;
		projections = new ArrayList<ProjectionEntry>();
		multiSource = false;
		functionRenderer = new N1qlFunctionTranslator(this);
		lenientSchema = false;
		this.tableSchemas = tableSchemas;
		this.metadata = metadata;
		pathSeparator = ".";
		flatSeparator = "_";
		strictBooleanCompare = false;
		strictDateCompare = false;
		strictNumberCompare = false;
		strictStringCompare = false;
		functionPathSeparator = ".";
	}

	public ArrayList<ProjectionEntry> getProjections() {
		return projections;
	}

	public String getDocumentAlias() {
		return documentAlias;
	}

	/**
	 * Turning collection on always allocates a new list, dropping anything collected earlier;
	 * turning it off leaves the old list in place.
	 */
	public void setCollectErrors(boolean value) {
		collectErrors = value;
		if (collectErrors) {
			collectedErrors = new ArrayList<Object>();
		}
	}

	public ArrayList<Object> getCollectedErrors() {
		return collectedErrors;
	}

	/**
	 * When true, comma, cross and natural joins pass validation and a typed join without a
	 * condition is rendered with ON 1=1.
	 */
	protected abstract boolean allowsConditionlessJoins();

	/**
	 * In collect mode only the context object is stored and the code text is dropped; otherwise
	 * only the first code becomes lastError and later calls do nothing.
	 */
	protected void recordError(String code, Object context) {
		if (collectErrors) {
			collectedErrors.add(context);
		} else if (lastError == null) {
			lastError = new PrefixedException("Couchbase", code);
		}
	}

	public void setLenientSchema(boolean value) {
		lenientSchema = value;
	}

	public void setStrictCompareBoolean(boolean value) {
		strictBooleanCompare = value;
	}

	public void setStrictCompareDate(boolean value) {
		strictDateCompare = value;
	}

	public void setStrictCompareNumber(boolean value) {
		strictNumberCompare = value;
	}

	public void setStrictCompareString(boolean value) {
		strictStringCompare = value;
	}

	public void setPathSeparator(String separator) {
		pathSeparator = separator;
	}

	public void setChildSeparator(String separator) {
		flatSeparator = separator;
	}

	public void setDataverseSeparator(String separator) {
		functionPathSeparator = separator;
	}

	public void setEnhancedSql(boolean value) {
		enhancedSql = value;
	}

	/**
	 * Any exception from the base build is kept only if nothing was recorded before, so the
	 * earliest error wins here; a stored error is thrown even when the base build returned text.
	 */
	@Override
	public String build() throws Exception {
		String result = null;
		try {
			result = super.build();
		} catch (Exception ex) {
			if (lastError == null) {
				lastError = ex;
			}
		}

		if (lastError != null) {
			throw lastError;
		}
		// A join shape the analysis marks unsupported yields an empty query instead of an
		// exception.
		if (joinAnalysis != null && joinAnalysis.hasUnsupported()) {
			return "";
		}
		return result;
	}

	/**
	 * Order matters: analysis, then unnest plan, then UNION checks, then the multi-source flag,
	 * then base translation, and finally the family FROM rewrite, which must come last because it
	 * clears the SQL built so far.
	 */
	@Override
	public void translate(QueryNode node) throws Exception {
		joinAnalysis = new TableFamilyAnalyzer(tableSchemas, metadata, node);
		joinAnalysis.setEnhancedSql(enhancedSql);
		// UNION nodes skip family analysis; they are only checked for DOCUMENT(*) columns further
		// down.
		if (!(node instanceof CompoundNode)) {
			try {
				joinAnalysis.analyze();
			} catch (Exception ex) {
				if (lastError == null) {
					lastError = ex;
				}
			} finally {
				// Runs even when analyze threw; any reason text replaces lastError, and each
				// reason context is also passed to recordError with the reason as its code.
				if (joinAnalysis.getReasonText() != null) {
					String reason = joinAnalysis.getReasonText();
					ArrayList<?> reasons = joinAnalysis.getReasons();
					if (reason != null) {
						lastError = new PrefixedException("Couchbase", "Failure during family join analysis: " + reason);
					}
					if (reasons != null && reasons.size() > 0) {
						for (Object ctx : reasons) {
							recordError(reason, ctx);
						}
					}
				}
			}
		}
		// The plan is consumed only by buildFromClause, after base translation.
		if (joinAnalysis.hasFamily()) {
			unnestPlan = new UnnestPlan(joinAnalysis, metadata, flatSeparator);
		}
		// Check both sides of a UNION for DOCUMENT(*) columns
		if (node instanceof CompoundNode) {
			CompoundNode compoundNode = (CompoundNode) node;
			// Both sides are scanned separately, so a DOCUMENT(*) column on each side records two
			// errors.
			for (SelectColumn col : compoundNode.getLeft().getColumns()) {
				if (isDocumentFunction(col)) {
					recordError("Cannot execute UNION query containing DOCUMENT(*) without Support Enhanced SQL", col);
				}
			}
			for (SelectColumn col : compoundNode.getRight().getColumns()) {
				if (isDocumentFunction(col)) {
					recordError("Cannot execute UNION query containing DOCUMENT(*) without Support Enhanced SQL", col);
				}
			}
		}
		// Leaves the SQL untranslated; build then returns the empty string.
		if (joinAnalysis.hasUnsupported()) {
			return;
		}

		if (node instanceof FromListStatement) {
			FromListStatement fromlist = (FromListStatement) node;
			multiSource = fromlist.getSources().size() > 1;
		}

		// Joins also count as several sources, for example a single FROM table with one INNER
		// JOIN.
		multiSource = multiSource || node.getJoins().size() > 0;

		super.translate(node);

		// Overwrites the FROM text that base translation rendered as "(ERROR)" placeholders.
		if (joinAnalysis.hasFamily()) {
			buildFromClause();
		}
	}

	protected abstract String renderEnhancedUnnest(String alias, String pathSyntax, String sourceAlias, boolean topLevel,
			boolean scalarValues) throws PrefixedException;

	protected abstract String renderDocumentKey(String family) throws PrefixedException;

	protected abstract String renderDocumentValue(String family) throws PrefixedException;

	// Renders an UNNEST clause for a nested array path
	protected String unnestClause(String shortName, String pathSyntax, String sourceAlias) {
		// Writes " UNNEST <source>.<path> AS <alias>", with the source and alias quoted by
		// quoteIdentifier and the path used as already formatted.
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		sb.append("UNNEST");
		sb.append(" ");
		sb.append(BaseProcedure.quoteIdentifier(sourceAlias));
		sb.append(".");
		sb.append(pathSyntax);
		sb.append(" ");
		sb.append("AS");
		sb.append(" ");
		sb.append(BaseProcedure.quoteIdentifier(shortName));
		return sb.toString();
	}

	// Subclasses may let document keys render through renderDocumentKey
	protected boolean isMetaKeyAccessible() {
		return false;
	}

	// Hook for subclasses to extend the FROM clause
	protected void afterFromClause() throws PrefixedException {
	}

	// Build the FROM clause with all UNNEST joins
	protected void buildFromClause() throws PrefixedException {
		// Reset sql builder
		sql.setLength(0);
		// Clears both the main SQL and the FROM buffer, so anything the base translation wrote
		// there is discarded.
		if (fromClause != null) {
			fromClause.setLength(0);
		}

		TableRef topLevel = null;
		// Keeps the last table of the family in analysis order; if no table belongs to the family,
		// the family name is used as the keyspace table.
		for (TableRef tref : joinAnalysis.getTables()) {
			if (!joinAnalysis.isInFamily(tref)) {
				continue;
			}
			topLevel = tref;
		}

		String rootAlias = joinAnalysis.getRootAlias();
		String keyspaceTable;
		if (topLevel != null) {
			keyspaceTable = topLevel.getName();
		} else {
			keyspaceTable = joinAnalysis.getFamilyName();
		}
		sql.append(renderKeyspaceName(keyspaceTable));
		sql.append(" AS ");
		sql.append(BaseProcedure.quoteIdentifier(rootAlias));

		// Subclass extensions land between "keyspace AS root" and the first UNNEST clause.
		afterFromClause();

		// Top-level entries unnest from the root alias; nested entries unnest from their parent
		// entry's alias, looked up by parentPath.
		for (String key : unnestPlan.aliases) {
			UnnestEntry entry = unnestPlan.get(key);
			String parentPath;
			String shortName;
			if (entry.parentPath.equals("")) {
				parentPath = "";
				shortName = key;
			} else {
				parentPath = entry.parentPath;
				// With key "orders_items", parentPath "orders" and separator "_", the substring
				// starts at 6 + 1 and yields "items".
				shortName = key.substring(parentPath.length() + flatSeparator.length());
			}
			String pathSyntax = PathSqlUtil.pathBrackets(shortName, flatSeparator, false);
			String sourceAlias;
			if (entry.parentPath.equals("")) {
				sourceAlias = rootAlias;
			} else {
				UnnestEntry parent = unnestPlan.get(entry.parentPath);
				sourceAlias = parent.alias;
			}
			// The bracket form computed above is fed into toSqlPath, and the result replaces it as
			// the path written into the clause.
			pathSyntax = PathSqlUtil.toSqlPath(shortName, pathSyntax, flatSeparator);

			if (enhancedSql) {
				// The topLevel flag is true only for entries with an empty parentPath.
				sql.append(renderEnhancedUnnest(entry.alias, pathSyntax, sourceAlias,
						StringUtil.isNullOrEmpty(parentPath), entry.scalarValues));
			} else {
				sql.append(unnestClause(entry.alias, pathSyntax, sourceAlias));
			}
		}
	}

	/**
	 * Implicit grouping: when the select text is non-empty and no GROUP BY text exists, every
	 * projection must be a function call that is an aggregate or references no identifiers, and
	 * then "GROUP BY 1" is emitted; for example, SELECT COUNT(*), NOW() passes because NOW() has
	 * no identifier arguments.
	 */
	@Override
	protected String buildGroupBy() {
		if (selectClause.length() > 0 && groupByClause.length() == 0) {
			QueryNode queryNode = (QueryNode) this.statement;
			for (SelectColumn projection : queryNode.getColumns()) {
				// A plain column, even a constant literal, fails here because only function calls
				// are accepted.
				if (!(projection instanceof FunctionCall)) {
					recordError("Implicit GROUP BY can only be used with aggregation columns",
							queryNode.getGroupBy());
					return "";
				}
				if (!QueryRewriter.containsAggregate(projection, true)) {
					try {
						if (!isConstantExpression(projection)) {
							recordError("Implicit GROUP BY can only be used with aggregation columns",
									queryNode.getGroupBy());
							return "";
						}
					} catch (Exception ex) {
						// An exception from the constant check replaces lastError directly,
						// bypassing collect mode.
						lastError = ex;
						return "";
					}
				}
			}
			groupByClause.append("1");
		}
		return super.buildGroupBy();
	}

	/**
	 * Records errors but never stops rendering; with conditionless joins disallowed, a CROSS join
	 * records both the join-type error and the missing-condition error.
	 */
	private void validateJoin(JoinClause join) {
		JoinType joinType = join.getJoinType();
		if (allowsConditionlessJoins()
				&& (joinType == JoinType.COMMA || joinType == JoinType.NATURAL || JoinType.CROSS == joinType)) {
			return;
		}
		if (!(joinType == JoinType.INNER || joinType == JoinType.LEFT)) {
			recordError("Only LEFT and INNER joins are supported when querying without Support Enhanced SQL", join);
		}
		if (join.getCondition() == null && !allowsConditionlessJoins()) {
			recordError("Joins must have conditions when querying without Support Enhanced SQL", join);
		}
	}

	/**
	 * Builds quoted bucket, then ".scope" and ".collection" only when each is non-empty; bucket b,
	 * scope s and an empty collection give quoted b, a dot and quoted s.
	 */
	@Override
	public String renderTableName(TableRef tableRef) throws Exception {
		// In family mode the table text is a placeholder that buildFromClause later discards.
		if (joinAnalysis != null && joinAnalysis.hasFamily()) {
			return "(ERROR)";
		}
		String bucketName = getKeyspaceName(tableRef);
		String scopeName = getScopeName(tableRef);
		String collectionName = getCollectionName(tableRef);
		String name = BaseProcedure.quoteIdentifier(bucketName);
		if (!StringUtil.isNullOrEmpty(scopeName)) {
			name = name + "." + BaseProcedure.quoteIdentifier(scopeName);
		}
		if (!StringUtil.isNullOrEmpty(collectionName)) {
			name = name + "." + BaseProcedure.quoteIdentifier(collectionName);
		}
		return name;
	}

	/**
	 * Table-valued functions are rejected, subqueries and inline tables always get their alias,
	 * and named keyspaces get AS only when the alias differs from the collection name, or from the
	 * bucket name when there is no collection; collection "orders" with alias "orders" gets no AS.
	 */
	@Override
	protected String renderTable(TableRef tableRef) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (tableRef.getFunctionCall() != null) {
			recordError("Server-side table-valued functions are not supported", tableRef);
			return "";
		} else if (tableRef.getSubquery() != null || tableRef.getInlineTable() != null) {
			sb.append(super.renderTable(tableRef));
			if (!tableRef.isAliasOmitted()) {
				sb.append(" AS ").append(BaseProcedure.quoteIdentifier(tableRef.getAlias()));
			}
		} else {
			sb.append(super.renderTable(tableRef));
			if (!tableRef.isAliasOmitted()) {
				// Alias the keyspace only when the name differs from it
				String bucketName = getKeyspaceName(tableRef);
				String collectionName = getCollectionName(tableRef);
				String alias = tableRef.getAlias();
				if (!StringUtil.isNullOrEmpty(collectionName)) {
					if (!collectionName.equals(alias)) {
						sb.append(" AS ").append(BaseProcedure.quoteIdentifier(alias));
					}
				} else if (!bucketName.equals(alias)) {
					sb.append(" AS ").append(BaseProcedure.quoteIdentifier(alias));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Follows the chain through each right table's own join, validating every join before
	 * rendering it.
	 */
	@Override
	public String renderFromClause(TableRef tref) throws Exception {
		if (joinAnalysis != null && joinAnalysis.hasFamily()) {
			return "(ERROR)";
		}
		StringBuilder sb = new StringBuilder();
		if (tref != null) {
			sb.append(renderTableReference(tref));
			JoinHint hint = tref.getHint();
			if (hint != null) {
				sb.append(renderHint(hint));
			}
			JoinClause join = tref.getJoin();
			while (join != null) {
				validateJoin(join);
				sb.append(renderJoin(join));
				join = join.getRightTable().getJoin();
			}
		}
		return sb.toString();
	}

	/**
	 * Comma, cross and natural joins become ", table" with no ON; other joins use their keyword
	 * and their ON condition, or ON 1=1 when no condition exists and conditionless joins are
	 * allowed, and otherwise no ON at all.
	 */
	public String renderJoin(JoinClause join) throws Exception {
		StringBuilder sb = new StringBuilder();
		TableRef rref = join.getRightTable();
		String type = "";
		String constraint = "";
		boolean condition = true;
		JoinType joinType = join.getJoinType();
		if (joinType == JoinType.COMMA || joinType == JoinType.CROSS || joinType == JoinType.NATURAL) {
			type = ",";
			condition = false;
		} else {
			type = join.getKeyword();
		}
		sb.append(" ").append(type).append(" ");
		sb.append(renderTable(rref));
		if (condition) {
			if (join.getCondition() != null) {
				constraint = renderCondition(join.getCondition());
				sb.append(" ON ").append(constraint);
			} else if (allowsConditionlessJoins()) {
				sb.append(" ON ").append("1=1");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the list actually rendered: unaliased columns pass through without a projection
	 * entry, DOCUMENT(*) columns are removed and recorded as VARCHAR projections, and repeated
	 * aliases are dropped; then GROUP BY rules are checked or implied, and the base renders the
	 * list in raw key mode.
	 */
	@Override
	public String renderSelect(ExpressionList<SelectColumn> columns) throws Exception {
		ExpressionList<SelectColumn> selectColumns = new ExpressionList<SelectColumn>();
		Hashtable<String, String> foundSelectColumns = new Hashtable<String, String>();
		for (int i = 0; i < columns.size(); i++) {
			SelectColumn col = columns.get(i);
			String logicalKey = col.getAlias();
			if (logicalKey != null) {
				// Lowercasing makes "Total" and "TOTAL" duplicates, so only the first such column
				// is rendered or projected.
				logicalKey = logicalKey.toLowerCase();
			}
			TableRef tableRef = resolveTable(col.getTable());
			String alias = tableRef == null ? null : tableRef.getAlias();
			if (logicalKey == null) {
				selectColumns.add(col);
			} else if (isDocumentFunction(col)) {
				documentAlias = col.getAlias();
				projections.add(new ProjectionEntry(false, null, col.getAlias(), Types.VARCHAR));
			} else if (!foundSelectColumns.containsKey(logicalKey)) {
				foundSelectColumns.put(logicalKey, logicalKey);
				String columnName;
				// With several sources, alias "o.total" on a column of table alias "o" becomes
				// column name "total".
				if (multiSource && col.getAlias() != null && col.getAlias().startsWith(alias + ".")) {
					// Tablename prefix
					columnName = col.getAlias().substring(alias.length() + 1);
				} else {
					columnName = col.getAlias();
				}
				// The first ProjectionEntry argument is true only for plain identifiers in
				// multi-source queries; other multi-source expressions keep their full alias and
				// no table.
				if (!hasMultipleSources()) {
					projections.add(new ProjectionEntry(false, alias, columnName, sqlTypeOf(col)));
				} else if (col instanceof Identifier) {
					projections.add(new ProjectionEntry(true, alias, columnName, sqlTypeOf(col)));
				} else {
					projections.add(new ProjectionEntry(false, null, col.getAlias(), sqlTypeOf(col)));
				}
				selectColumns.add(col);
			}
		}

		// If GROUP BY is present, then all SELECT columns must be either aggregates or
		// in GROUP BY
		if (statement instanceof QueryNode) {
			QueryNode queryNode = (QueryNode) statement;
			ExpressionList<Expression> groupBy = queryNode.getGroupBy();
			Hashtable<String, String> groupByExprs = new Hashtable<String, String>();
			if (groupBy != null && groupBy.size() > 0) {
				for (int gi = 0; gi < groupBy.size(); gi++) {
					Expression gExpr = groupBy.get(gi);
					Expression checkExpr = gExpr;
					if (gExpr instanceof Identifier) {
						checkExpr = resolveGroupByKey((Identifier) gExpr);
					}
					// Both sides are rendered in raw key mode so an identifier and the select
					// column it names produce the same text and can be matched as map keys.
					keyExpressionMode = 1;
					String rendered = renderExpression(checkExpr);
					keyExpressionMode = 0;
					groupByExprs.put(rendered, rendered);
				}
				for (int si = 0; si < selectColumns.size(); si++) {
					SelectColumn col = selectColumns.get(si);
					SelectColumn stripped = withoutAlias(col);
					// Compare rendering in raw field mode against group by field rendering
					keyExpressionMode = 1;
					String colRendered = renderExpression(stripped);
					keyExpressionMode = 0;
					// The first failing column records an error and the whole select renders as
					// the empty string.
					if (!groupByExprs.containsKey(colRendered) && !isGroupedExpression(stripped, groupByExprs)) {
						recordError("SELECT contains non-grouped, non-aggregated column [" + stripped.getName() + "]",
								stripped);
						return "";
					}
				}
			} else if (queryNode.getGroupBy() != null) {
				// Empty GROUP BY list: when aggregates and plain columns are mixed, group by the plain columns
				boolean hasAggregate = false;
				boolean hasNonAggregate = false;
				for (SelectColumn col : selectColumns) {
					boolean hasAgg = QueryRewriter.containsAggregate(col, true);
					if (hasAgg) {
						hasAggregate = true;
					} else {
						hasNonAggregate = true;
					}
				}
				if (hasAggregate && hasNonAggregate) {
					// Mark non-aggregate select columns as implicit group by entries
					for (int si = 0; si < selectColumns.size(); si++) {
						SelectColumn col = selectColumns.get(si);
						SelectColumn stripped = withoutAlias(col);
						// Aggregates count as grouped and are never appended; repeated plain
						// columns are appended once because each addition is registered in the
						// map.
						if (!isGroupedExpression(stripped, groupByExprs)) {
							queryNode.getGroupBy().add(stripped);
							keyExpressionMode = 1;
							String colRendered = renderExpression(stripped);
							keyExpressionMode = 0;
							groupByExprs.put(colRendered, colRendered);
						}
					}
				}
			}
		}
		// If every column was dropped, for example when only DOCUMENT(*) columns were selected, a
		// star is rendered.
		if (selectColumns.size() == 0) {
			selectColumns.add(new StarExpression());
		}
		inSelectList = true;
		// Raw key mode stops identifiers inside the select list from being resolved again against
		// select aliases.
		keyExpressionMode = 1;
		String ret = super.renderSelect(selectColumns);
		keyExpressionMode = 0;
		inSelectList = false;
		return ret;
	}

	@Override
	public String renderGroupByList(ExpressionList<Expression> exprList) throws Exception {
		if (exprList == null || exprList.size() == 0) {
			return "";
		}
		ExpressionList<Expression> newList = new ExpressionList<Expression>();
		Hashtable<String, String> seen = new Hashtable<String, String>();
		for (Expression expr : exprList) {
			Expression replacement = expr;
			if (expr instanceof Identifier) {
				// Identifiers naming SELECT aliases are replaced by the aliased expression
				Identifier ident = (Identifier) expr;
				replacement = resolveGroupByKey(ident);
			} else if (expr instanceof SelectColumn) {
				SelectColumn colRef = (SelectColumn) expr;
				replacement = withoutAlias(colRef);
			}
			keyExpressionMode = 1;
			String rendered = renderExpression(replacement);
			keyExpressionMode = 0;
			if (!seen.containsKey(rendered)) {
				seen.put(rendered, rendered);
				newList.add(replacement);
			}
		}
		// The kept terms go to the base renderer in raw key mode so they match the forms compared
		// in renderSelect.
		keyExpressionMode = 1;
		String ret = super.renderGroupByList(newList);
		keyExpressionMode = 0;
		return ret;
	}

	/**
	 * Child parts render with inSelectList false so nested columns never get their own AS; the
	 * flag is restored before the alias decision.
	 */
	@Override
	public String renderColumn(SelectColumn col) throws Exception {
		// Child expressions are rendered outside the select-list context
		boolean saved = inSelectList;
		this.inSelectList = false;
		StringBuilder sb = new StringBuilder();
		sb.append(super.renderColumn(col));
		this.inSelectList = saved;

		// AS is appended only for unaliased columns that are not function calls, except unaliased
		// function calls whose name is reserved, and only inside the select list, never for a
		// star, and only when getAlias returns non-null.
		boolean neverAlias = (col.isAliased() || col instanceof FunctionCall);
		if (!col.isAliased() && col instanceof FunctionCall) {
			// Reserved function names still get an alias
			if (SqlKeywords.isReservedName(col.getName())) {
				neverAlias = false;
			}
		}
		if (!neverAlias && inSelectList && !(col instanceof StarExpression)) {
			String alias = col.getAlias();
			if (alias != null) {
				sb.append(" AS ");
				sb.append(BaseProcedure.quoteIdentifier(alias));
			}
		}
		return sb.toString();
	}

	/**
	 * Hook that subclasses can override; identifier rendering prefixes field paths with this.
	 */
	protected String renderTableAlias(TableRef ref) throws Exception {
		return BaseProcedure.quoteIdentifier(ref.getAlias());
	}

	/**
	 * Hook that subclasses can override; used for the "value" column of nested tables when
	 * enhanced SQL is off.
	 */
	protected String renderTableDocument(TableRef table) throws Exception {
		return BaseProcedure.quoteIdentifier(table.getAlias());
	}

	/**
	 * Checks run in a fixed order: star, select-alias resolution, schema lookup with fallbacks,
	 * then key field, parent reference, expiration field, nested "value", known field path, and
	 * finally alias plus quoted name.
	 */
	@Override
	public String renderIdentifier(Identifier id) throws Exception {
		if (id instanceof StarExpression) {
			return "*";
		}

		// Outside raw key mode, an identifier naming a SELECT alias renders that column
		if (keyExpressionMode == 0) {
			SelectColumn selColumn = findSelectColumn(id);
			if (selColumn != null) {
				if (selColumn instanceof Identifier) {
					id = (Identifier) withoutAlias(selColumn);
				} else {
					// The mode is raised while the aliased expression renders so its identifiers
					// are not resolved again; for SELECT a + 1 AS a, the inner a renders as the
					// raw field.
					keyExpressionMode++;
					String ret = super.renderExpression(selColumn);
					keyExpressionMode--;
					return ret;
				}
			}
		}

		TableRef tableRef = resolveTable(id.getTable());
		TableSchema schema = findSchema(tableRef);

		Argument column;
		try {
			// A derived table has no schema, so the column stays null and the last branch quotes
			// the bare name.
			column = (schema != null) ? schema.getColumn(id.getName()) : null;
		} catch (PrefixedException ex) {
			// Failed lookups become synthetic columns for stored procedure calls, lenient metadata
			// when lenientSchema is set, and otherwise propagate to the caller.
			if (statement instanceof StoredProcedureCall) {
				column = createSyntheticColumn(tableRef, id.getName(), pathSeparator);
			} else if (lenientSchema) {
				column = createColumnMetadata(tableRef, id);
			} else {
				throw ex;
			}
		}
		boolean keyField = column != null && BaseProcedure.isKeyField(column);
		boolean parentField = column != null && BaseProcedure.isParentRefField(column);
		boolean ttlField = column != null && BaseProcedure.isTtlField(column);
		String fieldName = column == null ? null : BaseProcedure.getFieldName(column);
		String pathSpec = column != null
				? StringUtil.defaultIfNull(column.getProperty("other:PathSpec"), "")
				: "";
		// Only real tables, not derived, unnest or generated ones, that metadata marks as nested
		// expose a "value" column.
		boolean valueAlias = !tableRef.isDerived() && !tableRef.isUnnest() && !tableRef.isGenerated()
				? metadata.isNested(tableRef.getName())
				: false;
		if (keyField) {
			// In family mode every family table lives in the root document, so the key is taken
			// from META of the root alias.
			boolean allowMeta = isMetaKeyAccessible() || (joinAnalysis != null && joinAnalysis.hasFamily());
			if (allowMeta && enhancedSql) {
				return renderDocumentKey(tableRef.getName());
			}
			if (joinAnalysis != null && joinAnalysis.hasFamily()) {
				String metaAlias = joinAnalysis.getRootAlias();
				fieldName = "META(" + BaseProcedure.quoteIdentifier(metaAlias) + ").id";
			} else {
				fieldName = "META(" + BaseProcedure.quoteIdentifier(tableRef.getAlias()) + ").id";
			}
			return fieldName;
		} else if (parentField) {
			String parentKey = metadata.getQualifiedPath(tableRef.getName());
			return renderDocumentKey(parentKey);
		} else if (ttlField) {
			if (joinAnalysis != null && joinAnalysis.hasFamily()) {
				String ttlAlias = joinAnalysis.getRootAlias();
				return "META(" + BaseProcedure.quoteIdentifier(ttlAlias) + ").expiration";
			} else {
				return "META(" + BaseProcedure.quoteIdentifier(tableRef.getAlias()) + ").expiration";
			}
		} else if (valueAlias && StringUtil.equalsIgnoreCase(id.getName(), "value")) {
			if (enhancedSql) {
				return renderDocumentValue(tableRef.getName());
			} else {
				return renderTableDocument(tableRef);
			}
		} else if (fieldName != null) {
			String tableAlias = renderTableAlias(tableRef);
			// The field name is turned into a SQL path by toSqlPath, using the column's PathSpec
			// and the path separator, then prefixed with the table alias and a dot.
			return tableAlias + "." + PathSqlUtil.toSqlPath(fieldName, pathSpec, pathSeparator);
		} else {
			String tableAlias = renderTableAlias(tableRef);
			return tableAlias + "."
					+ BaseProcedure.quoteIdentifier(id.getName());
		}
	}

	/**
	 * Literal columns that are not derived metadata: booleans are lowercased (TRUE becomes true),
	 * strings and datetimes are double-quoted via StringUtil.quote, and an empty or null text
	 * becomes two double quotes.
	 */
	@Override
	public String renderExpressionColumn(ExpressionColumn exprcol) throws Exception {
		if (ValueChecks.isDerivedMetadata(exprcol.getExpression())) {
			return super.renderExpressionColumn(exprcol);
		}
		Value val = exprcol.getValue();
		if (val.getType() == ValueType.BOOLEAN) {
			return val.asString("").toLowerCase();
		} else if (val.getType() == ValueType.STRING || val.getType() == ValueType.DATETIME) {
			// String and datetime literals are written as double-quoted strings
			String literal = val.asString("");
			if (StringUtil.isNullOrEmpty(literal)) {
				return "\"\"";
			}
			return StringUtil.quote(literal, true);
		} else {
			return super.renderExpressionColumn(exprcol);
		}
	}

	// Returns the SELECT column an unqualified identifier refers to, unless it is the
	// same identifier
	private SelectColumn findSelectColumn(Identifier id) {
		// Qualified identifiers are never resolved; an unqualified name matches a select field,
		// which is returned unless it is an identifier with the same name, aliasing and alias, so
		// a column never resolves to itself.
		if (id.getTable() != null) {
			return null;
		}
		SelectColumn matchingCol = statement.findField(null, id.getName());
		boolean bothQualified = matchingCol != null && matchingCol.getTable() != null && id.getTable() != null;
		boolean sameName = matchingCol instanceof Identifier && matchingCol.getName().equals(id.getName())
				&& matchingCol.isAliased() == id.isAliased() && java.util.Objects.equals(matchingCol.getAlias(), id.getAlias())
				&& (!bothQualified || matchingCol.getTable().getAlias().equals(id.getTable().getAlias()));
		if (matchingCol != null && !sameName) {
			return matchingCol;
		}
		return null;
	}

	/**
	 * String class for conversion purposes, including VARCHAR and the binary types.
	 */
	private boolean isStringSqlType(int sqlType) {
		return sqlType == Types.VARCHAR || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
				|| sqlType == Types.BLOB || sqlType == Types.BINARY || sqlType == 66647;
	}

	private boolean isIntegerSqlType(int sqlType) {
		return sqlType == Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.SMALLINT
				|| sqlType == Types.TINYINT;
	}

	private boolean isDecimalSqlType(int sqlType) {
		return sqlType == Types.DECIMAL || sqlType == Types.DOUBLE || sqlType == Types.FLOAT;
	}

	private boolean isDateTimeSqlType(int sqlType) {
		return sqlType == Types.DATE || sqlType == Types.TIME
				|| sqlType == Types.TIMESTAMP;
	}

	/**
	 * Infers a java.sql.Types code, returning -99, which every caller treats as unknown, when
	 * nothing fits; conditions are BOOLEAN, AVG and SUM are DOUBLE, and COUNT forms are INTEGER.
	 */
	public int sqlTypeOf(Expression expr) {
		if (expr instanceof SqlCondition) {
			return Types.BOOLEAN;
		} else if (expr instanceof Identifier) {
			Identifier id = (Identifier) expr;
			// An identifier naming a SELECT alias takes that column's type
			if (keyExpressionMode == 0) {
				// In default mode an alias takes the type of the select expression it names; the
				// mode is raised so that expression's identifiers are not resolved again.
				SelectColumn selColumn = findSelectColumn(id);
				if (selColumn != null) {
					keyExpressionMode++;
					int selType = sqlTypeOf(selColumn);
					keyExpressionMode--;
					return selType;
				}
			}
			TableRef tref = resolveTable(id.getTable());
			TableSchema schema = findSchema(tref);
			if (schema != null) {
				try {
					return schema.getColumnType(id.getName());
				} catch (PrefixedException ex) {
					// A column missing from the schema yields unknown rather than an exception.
					return -99;
				}
			}
		} else if (expr instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) expr;
			String func = fc.getName().toUpperCase();
			ExpressionList<Expression> args = fc.getArguments();
			if (func.equals("CAST") && args.size() >= 2) {
				// The CAST target type name comes from the second argument, defaulting to
				// "string".
				String tname = args.get(1).getValue().asString("string");
				return TypeUtil.toSqlType(tname);
			} else if (func.equals("CASE") && args.size() >= 3) {
				// Checks arguments at indexes 2, 4 and so on and returns the first known type;
				// with four arguments it checks index 2 and then, since the count is even, index
				// 3.
				for (int i = 2; i < args.size(); i += 2) {
					int type = sqlTypeOf(args.get(i));
					if (type != -99) {
						return type;
					}
				}
				if (args.size() % 2 == 0) {
					return sqlTypeOf(args.get(args.size() - 1));
				}
			} else if (func.equals("AVG") || func.equals("SUM")) {
				return Types.DOUBLE;
			} else if (func.equals("COUNT") || func.equals("COUNT_DISTINCT")) {
				return Types.INTEGER;
			} else if (N1qlFunctionTranslator.functionsByName.containsKey(func)) {
				return N1qlFunctionTranslator.functionsByName.get(func).getResultType(args);
			}
		} else if (expr instanceof ColumnExpression) {
			ColumnExpression sref = (ColumnExpression) expr;
			if (sref.hasValue()) {
				Value val = sref.getValue();
				if (val.getType() == ValueType.NULL) {
					return -99;
				}
				return val.getSqlType();
			}
		} else if (expr instanceof ExpressionColumn) {
			ExpressionColumn pref = (ExpressionColumn) expr;
			return sqlTypeOf(pref.getExpression());
		}
		return -99;
	}

	/**
	 * Renders expr converted to the given type; unknown types on either side, or a literal or
	 * function already of that type, render plainly, and so do numeric literals between numeric
	 * types.
	 */
	private String convertOperand(Expression expr, int type) throws Exception {
		Expression convertExpr = expr;
		int convertType = type;
		int exprType = sqlTypeOf(convertExpr);
		if (exprType == -99 || convertType == -99) {
			return renderExpression(expr);
		}
		// Resolve alias to its select expression
		if (convertExpr instanceof Identifier) {
			SelectColumn selColumn = findSelectColumn((Identifier) convertExpr);
			if (selColumn != null) {
				convertExpr = selColumn;
			}
		}
		// A column identifier of the same type is not short-circuited: an integer column converted
		// to INTEGER reaches the integer branch and is wrapped in TONUMBER.
		if (exprType == convertType) {
			if (convertExpr instanceof FunctionCall) {
				return renderExpression(expr);
			} else if (convertExpr instanceof ColumnExpression || convertExpr instanceof ExpressionColumn) {
				return renderExpression(expr);
			}
		}
		// Numeric literals need no conversion between numeric types
		if ((isIntegerSqlType(exprType) || isDecimalSqlType(exprType))
				&& (isIntegerSqlType(convertType) || isDecimalSqlType(convertType))
				&& (convertExpr instanceof ColumnExpression || convertExpr instanceof ExpressionColumn)) {
			return renderExpression(expr);
		} else if (isStringSqlType(exprType)) {
			// A string compared as an integer becomes TRUNC(TONUMBER(x),0), as a decimal
			// TONUMBER(x), and as a boolean a case-insensitive membership test in a fixed list of
			// true words.
			if (isIntegerSqlType(convertType)) {
				return "TRUNC(" + "TONUMBER(" + renderExpression(expr) + "),0)";
			} else if (isDecimalSqlType(convertType)) {
				return "TONUMBER(" + renderExpression(expr) + ")";
			} else if (convertType == Types.BOOLEAN) {
				return "ARRAY_CONTAINS(['true', 't', 'yes', 'on'], LOWER" + "(" + renderExpression(expr) + "))";
			} else if (convertType == Types.DATE) {
				// Date and time targets round-trip through STR_TO_MILLIS and MILLIS_TO_STR with
				// the fixed format strings shown.
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'1111-11-11')";
			} else if (convertType == Types.TIME) {
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'11:11:11')";
			}
		} else if (isIntegerSqlType(exprType)) {
			if (isStringSqlType(convertType)) {
				return "TOSTRING(" + renderExpression(expr) + ")";
			} else if (convertType == Types.BOOLEAN) {
				return "TOBOOLEAN(" + renderExpression(expr) + ")";
			} else if (convertType == Types.DATE) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ",'1111-11-11')";
			} else if (convertType == Types.TIME) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ",'11:11:11')";
			} else if (convertType == Types.TIMESTAMP) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ")";
			} else if (isIntegerSqlType(convertType) || isDecimalSqlType(convertType)) {
				return "TONUMBER(" + renderExpression(expr) + ")";
			}
		} else if (isDecimalSqlType(exprType)) {
			if (isStringSqlType(convertType)) {
				return "TOSTRING(" + renderExpression(expr) + ")";
			} else if (isIntegerSqlType(convertType)) {
				return "TRUNC(" + renderExpression(expr) + ",0)";
			} else if (convertType == Types.BOOLEAN) {
				return "TOBOOLEAN(" + renderExpression(expr) + ")";
			} else if (convertType == Types.DATE) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ",'1111-11-11')";
			} else if (convertType == Types.TIME) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ",'11:11:11')";
			} else if (convertType == Types.TIMESTAMP) {
				return "MILLIS_TO_STR(" + renderExpression(expr) + ")";
			} else if (isDecimalSqlType(convertType)) {
				return "TONUMBER(" + renderExpression(expr) + ")";
			}
		} else if (exprType == Types.BOOLEAN) {
			if (isStringSqlType(convertType)) {
				return "TOSTRING(" + renderExpression(expr) + ")";
			} else if (isIntegerSqlType(convertType) || isDecimalSqlType(convertType)) {
				return "TONUMBER(" + renderExpression(expr) + ")";
			}
		} else if (exprType == Types.DATE) {
			if (isIntegerSqlType(convertType) || isDecimalSqlType(convertType)) {
				return "STR_TO_MILLIS(" + renderExpression(expr) + ")";
			} else if (convertType == Types.TIME) {
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'11:11:11')";
			}
		} else if (exprType == Types.TIME) {
			if (isIntegerSqlType(convertType) || isDecimalSqlType(convertType)) {
				return "STR_TO_MILLIS(" + renderExpression(expr) + ")";
			} else if (convertType == Types.DATE) {
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'1111-11-11')";
			}
		} else if (exprType == Types.TIMESTAMP) {
			if (isIntegerSqlType(convertType) || isDecimalSqlType(convertType)) {
				return "STR_TO_MILLIS(" + renderExpression(expr) + ")";
			} else if (convertType == Types.DATE) {
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'1111-11-11')";
			} else if (convertType == Types.TIME) {
				return "MILLIS_TO_STR(" + "STR_TO_MILLIS(" + renderExpression(expr) + "),'11:11:11')";
			}
		}

		// Pairs with no branch above, such as string to string, render unchanged.
		return renderExpression(expr);
	}

	/**
	 * Receives a function name split on functionPathSeparator and returns the name used in its
	 * place.
	 */
	protected abstract String renderNestedPath(String[] pathParts) throws PrefixedException;

	/**
	 * CAST goes through convertOperand, DOCUMENT(*) is rejected outside the select list, dotted
	 * names are rewritten through renderNestedPath without consulting the function table, other
	 * names try the N1QL function table first, and CASE output is wrapped in parentheses.
	 */
	@Override
	public String renderFunction(FunctionCall f) throws Exception {
		if (isCastCall(f)) {
			return convertOperand(f.getArguments().get(0),
					TypeUtil.toSqlType(f.getArguments().get(1).getValue().asString("string")));
		}
		if (isDocumentFunction(f)) {
			recordError("DOCUMENT(*) columns can only be used in SELECT clauses when Support Enhanced SQL is false", f);
			return "";
		}
		String funcName = f.getName();
		if (funcName.contains(functionPathSeparator)) {
			String[] pathParts = StringUtil.split(funcName, functionPathSeparator);
			String collectionPath = renderNestedPath(pathParts);
			// The rebuilt call keeps alias, arguments, aliasing and options, changing only the
			// name.
			f = new FunctionCall(collectionPath, f.getAlias(), f.getArguments(), f.isAliased(), f.getOptions());
		} else {
			String result = functionRenderer.translate(f);
			if (!result.equals("")) {
				return result;
			}
		}
		if (StringUtil.equalsIgnoreCase(f.getName(), "case")) {
			return "(" + super.renderFunction(f) + ")";
		} else {
			return super.renderFunction(f);
		}
	}

	/**
	 * Items are comma-joined with no spaces, so three literals render as [1,2,3].
	 */
	@Override
	public String renderArray(ExpressionArray arr) throws Exception {
		Expression[] items = arr.getItems();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(renderExpression(items[i]));
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Same literal quoting as renderExpressionColumn; other values, and a missing value, go to the
	 * base.
	 */
	@Override
	public String renderPathExpression(ColumnExpression path) {
		Value literal = path.getValue();
		if (literal == null) {
			return super.renderPathExpression(path);
		} else if (literal.getType() == ValueType.STRING || literal.getType() == ValueType.DATETIME) {
			// String and datetime literals are written as double-quoted strings
			String ret = literal.asString("");
			if (StringUtil.isNullOrEmpty(ret)) {
				return "\"\"";
			}
			return StringUtil.quote(ret, true);
		}
		return super.renderPathExpression(path);
	}

	/**
	 * Comparisons use the conversion logic below; subselect conditions record an error and render
	 * as the empty string.
	 */
	@Override
	public String renderCondition(SqlCondition cond) throws Exception {
		if (cond instanceof BinaryComparison) {
			return renderComparison((BinaryComparison) cond);
		} else if (cond instanceof Subselect) {
			recordError("Subselect is not supported", ((Subselect) cond).getQuery());
			return "";
		}
		return super.renderCondition(cond);
	}

	/**
	 * Both the IN-list path and the binary path pick conversion from the left operand's type and
	 * its strict flag; unknown types still set the flag, but convertOperand then renders them
	 * plainly.
	 */
	private String renderComparison(BinaryComparison comparison) throws Exception {
		if (comparison instanceof SubselectComparison) {
			recordError("Subselect is not supported", ((SubselectComparison) comparison).getQuery());
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (comparison.getOperator() == ComparisonOperator.IN
				|| comparison.getOperator() == ComparisonOperator.NOT_IN) {
			// The right side of IN is cast to an array of items and rendered as a bracketed list.
			String listOperator = (comparison.getOperator() == ComparisonOperator.IN) ? "IN" : "NOT IN";

			Expression left = comparison.getLeft();
			ExpressionArray right = (ExpressionArray) comparison.getRight();
			Expression[] items = right.getItems();
			int exprType = sqlTypeOf(left);

			// Operands are converted to the left operand's type unless disabled for that type
			boolean convertOperand = false;
			if ((isIntegerSqlType(exprType))
					|| (isDecimalSqlType(exprType))) {
				convertOperand = !this.strictNumberCompare;
			} else if (exprType == Types.BOOLEAN) {
				convertOperand = !this.strictBooleanCompare;
			} else if (isStringSqlType(exprType)) {
				convertOperand = !this.strictStringCompare;
			} else if (isDateTimeSqlType(exprType)) {
				convertOperand = !this.strictDateCompare;
			} else {
				convertOperand = true;
			}

			boolean convertString = false;
			// Date and time operands are compared as millisecond numbers: with a DATE left side
			// and strictDateCompare false, the output is STR_TO_MILLIS(left) IN
			// [STR_TO_MILLIS(item1),...], each item first converted to DATE.
			if (convertOperand && isDateTimeSqlType(exprType)) {
				sb.append("STR_TO_MILLIS(").append(renderExpression(left)).append(")");
				convertString = true;
			} else if (convertOperand) {
				sb.append(convertOperand(left, exprType));
			} else {
				sb.append(renderExpression(left));
			}
			sb.append(" ").append(listOperator).append(" ");
			sb.append("[");
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				if (convertOperand) {
					if (convertString) {
						sb.append("STR_TO_MILLIS(");
					}
					sb.append(convertOperand(items[i], exprType));
					if (convertString) {
						sb.append(")");
					}
				} else {
					sb.append(renderExpression(items[i]));
				}
			}
			sb.append("]");
		} else {
			// A FALSE comparison renders as the literal false, ignoring its operands.
			if (comparison.getOperator() == ComparisonOperator.FALSE) {
				return "false";
			} else {
				Expression left = comparison.getLeft();
				Expression right = comparison.getRight();
				String convertNullOp = null;
				// Comparisons with a NULL literal become VALUED checks
				if (comparison.getOperator() == ComparisonOperator.IS) {
					convertNullOp = " IS NOT VALUED";
				} else if (comparison.getOperator() == ComparisonOperator.IS_NOT) {
					convertNullOp = " IS VALUED";
				}
				Value leftLiteral = left.getValue();
				Value rightLiteral = right.getValue();
				if (convertNullOp != null) {
					if (left.hasValue() && leftLiteral.getType() == ValueType.NULL) {
						sb.append(renderExpression(right)).append(convertNullOp);
						return sb.toString();
					} else if (right.hasValue() && rightLiteral.getType() == ValueType.NULL) {
						sb.append(renderExpression(left)).append(convertNullOp);
						return sb.toString();
					}
				}

				int exprType = sqlTypeOf(left);
				boolean convertOperand;
				if ((isIntegerSqlType(exprType))
						|| (isDecimalSqlType(exprType))) {
					convertOperand = !this.strictNumberCompare;
				} else if (exprType == Types.BOOLEAN) {
					convertOperand = !this.strictBooleanCompare;
				} else if (isStringSqlType(exprType)) {
					convertOperand = !this.strictStringCompare;
				} else if (isDateTimeSqlType(exprType)) {
					convertOperand = !this.strictDateCompare;
				} else {
					convertOperand = true;
				}
				String compareOp;
				// IS and IS NOT with a non-null operand become = and !=; other operators use their
				// own text.
				if (comparison.getOperator() == ComparisonOperator.IS) {
					compareOp = "=";
				} else if (comparison.getOperator() == ComparisonOperator.IS_NOT) {
					compareOp = "!=";
				} else {
					compareOp = comparison.getOperatorText();
				}
				boolean convertString = false;
				// As in the IN path, date and time sides are wrapped in STR_TO_MILLIS after
				// conversion.
				if (convertOperand && isDateTimeSqlType(exprType)) {
					convertString = true;
					sb.append("STR_TO_MILLIS(").append(renderExpression(left)).append(")");
				} else if (convertOperand) {
					sb.append(convertOperand(left, exprType));
				} else {
					sb.append(renderExpression(left));
				}
				sb.append(" ").append(compareOp).append(" ");
				if (convertOperand) {
					if (convertString) {
						sb.append("STR_TO_MILLIS(");
					}
					sb.append(convertOperand(right, exprType));
					if (convertString) {
						sb.append(")");
					}
				} else {
					sb.append(renderExpression(right));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Uses only the bucket from metadata, with no scope or collection; this is the keyspace name
	 * for the family FROM clause.
	 */
	protected String renderKeyspaceName(String tableName) throws PrefixedException {
		return BaseProcedure.quoteIdentifier(metadata.getBucket(tableName));
	}

	/**
	 * Name match ignores case, so cast, CAST and Cast all count.
	 */
	protected boolean isCastCall(Expression expr) {
		return (expr instanceof FunctionCall)
				&& StringUtil.equalsIgnoreCase(((FunctionCall) expr).getName(), "cast");
	}

	/**
	 * Maps type groups to fixed ranks: boolean 1, date and time 2, decimals 3, integers 4, VARCHAR
	 * and BINARY 5, and everything else 0.
	 */
	protected int sqlTypeRank(int sqlType) {
		if (sqlType == Types.TINYINT || sqlType == Types.BIGINT || sqlType == Types.INTEGER
				|| sqlType == Types.SMALLINT) {
			return 4;
		} else if (sqlType == Types.BINARY || sqlType == Types.VARCHAR) {
			return 5;
		} else if (sqlType == Types.DECIMAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE) {
			return 3;
		} else if (sqlType == Types.BOOLEAN) {
			return 1;
		} else if (sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Resolves against the current statement, so it depends on translate having set statement.
	 */
	protected TableRef resolveTable(TableRef origRef) {
		return BaseProcedure.resolveTable(statement, origRef);
	}

	protected boolean hasMultipleSources() {
		return multiSource;
	}

	protected String getKeyspaceName(TableRef ref) throws PrefixedException {
		return metadata.getBucket(ref.getName());
	}

	protected String getScopeName(TableRef ref) throws PrefixedException {
		return metadata.getScope(ref.getName());
	}

	protected String getCollectionName(TableRef ref) throws PrefixedException {
		return metadata.getCollection(ref.getName());
	}

	protected String getKeyPrefix(TableRef ref) throws PrefixedException {
		return metadata.getFlavor(ref.getName());
	}

	/**
	 * Derived tables never have a schema; other names are lowercased to match the map keys.
	 */
	protected TableSchema findSchema(TableRef ref) {
		if (ref.isDerived()) {
			return null;
		}

		return tableSchemas.get(ref.getName().toLowerCase());
	}

	/**
	 * True only for function calls named DOCUMENT in any letter case.
	 */
	protected boolean isDocumentFunction(SelectColumn col) {
		if (!(col instanceof FunctionCall)) {
			return false;
		}

		return StringUtil.equalsIgnoreCase(((FunctionCall) col).getName(), "DOCUMENT");
	}

	/**
	 * Settings are copied through the setters, then the collected list is replaced by this
	 * translator's list, so both record into one list; if this list is null, the other one's
	 * becomes null too.
	 */
	protected void copyInto(CouchbaseQueryTranslator other) {
		other.setStrictCompareBoolean(this.strictBooleanCompare);
		other.setStrictCompareDate(this.strictDateCompare);
		other.setStrictCompareNumber(this.strictNumberCompare);
		other.setStrictCompareString(this.strictStringCompare);
		other.setChildSeparator(this.flatSeparator);
		other.setPathSeparator(this.pathSeparator);
		other.setDataverseSeparator(this.functionPathSeparator);
		other.setCollectErrors(this.collectErrors);
		other.setLenientSchema(this.lenientSchema);
		other.setEnhancedSql(this.enhancedSql);

		// Share the collected errors list
		other.collectedErrors = this.collectedErrors;
	}

	/**
	 * Builds a VARCHAR column of size 2000 whose bracketed PathSpec comes from the name; it is a
	 * key column only when the name matches the document id field for the separator, and is
	 * flagged as synthetic.
	 */
	public static Argument createSyntheticColumn(TableRef ref, String name, String separator) {
		boolean keyField = StringUtil.equalsIgnoreCase(name, BaseProcedure.documentIdField(separator));
		Hashtable<String, String> meta = new Hashtable<String, String>();
		meta.put("other:Field", name);
		meta.put("other:PathSpec", PathSqlUtil.pathBrackets(name, separator, true));
		meta.put("other:IsSynthetic", "true");

		return new Argument(0, "ExampleVendor", "Couchbase", ref.getName(), ref.getAlias(), name, name, Types.VARCHAR,
				2000, 0, 0, false, false, false, !keyField, keyField, keyField, false, "", "", meta);
	}

	/**
	 * Like a synthetic column but with type -99, the unknown marker, never a key, and with the
	 * PathSpec built from the translator's path separator.
	 */
	protected Argument createColumnMetadata(TableRef tref, SelectColumn col) {
		Hashtable<String, String> meta = new Hashtable<String, String>();
		meta.put("other:Field", col.getName());
		meta.put("other:PathSpec", PathSqlUtil.pathBrackets(col.getName(), pathSeparator, true));

		return new Argument(0, "ExampleVendor", "Couchbase", tref.getName(), tref.getAlias(), col.getName(),
				col.getName(), -99, 2000, 0, 0, false, false, false, true, false, false, false, "", "", meta);
	}

	// Returns a copy of an aliased column without its alias, or the column itself for other column kinds
	protected SelectColumn withoutAlias(SelectColumn col) {
		if ((col instanceof StarExpression) || !col.isAliased()) {
			return col;
		} else if (col instanceof Identifier) {
			Identifier id = (Identifier) col;
			return new Identifier(id.getTable(), id.getName(), null, id.getBindValue(), false);
		} else if (col instanceof FunctionCall) {
			FunctionCall f = (FunctionCall) col;
			return new FunctionCall(f.getName(), null, f.getArguments(), false,
					f.getOptions());
		} else if (col instanceof ExpressionColumn) {
			ExpressionColumn pref = (ExpressionColumn) col;
			return new ExpressionColumn(null, (ColumnExpression) pref.getExpression());
		} else if (col instanceof SourceNode) {
			SourceNode sref = (SourceNode) col;
			return new SourceNode(null, (ExpressionGroup) sref.getExpression());
		} else if (col instanceof AliasedBinaryExpression) {
			AliasedBinaryExpression expr = (AliasedBinaryExpression) col;
			return new AliasedBinaryExpression(null, (BinaryExpression) expr.getExpression());
		} else {
			return col;
		}
	}

	// GROUP BY identifiers naming a SELECT alias are replaced by the aliased expression
	protected SelectColumn resolveGroupByKey(Identifier id) {
		SelectColumn groupCheckCol = findSelectColumn(id);
		boolean foundSelectAlias = true;
		if (groupCheckCol == null) {
			groupCheckCol = id;
			foundSelectAlias = false;
		}
		SelectColumn resolved = withoutAlias(groupCheckCol);
		if (resolved != null) {
			groupCheckCol = resolved;
		}
		if (!foundSelectAlias && !(groupCheckCol instanceof Identifier)) {
			recordError("Unable to determine whether GROUP BY expression is safe", id);
		}
		return groupCheckCol;
	}

	/**
	 * Identifiers are checked against the map by their raw key-mode rendering; literals and null
	 * count as grouped, so a missing escape passes, while any ExpressionGroup, and so any
	 * subselect, counts as ungrouped.
	 */
	protected boolean isGroupedExpression(Expression expr, Hashtable<String, String> groupByExprs) throws Exception {
		// An expression is grouped when each identifier in it renders to a GROUP BY term;
		// aggregate functions are always grouped.
		if (expr == null) {
			return true;
		} else if (expr instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) expr;
			// The false argument is passed to containsAggregate here, whereas the implicit GROUP
			// BY checks pass true.
			boolean isAggregate = QueryRewriter.containsAggregate(expr, false);
			if (isAggregate)
				return true;
			for (Expression aggExpr : fc.getArguments()) {
				boolean groupedExpr = isGroupedExpression(aggExpr, groupByExprs);
				if (!groupedExpr) {
					return false;
				}
			}
			return true;
		} else if (expr instanceof Identifier) {
			keyExpressionMode = 1;
			String rendered = renderExpression(expr);
			keyExpressionMode = 0;
			return groupByExprs.containsKey(rendered);
		} else if (expr instanceof AliasedBinaryExpression) {
			AliasedBinaryExpression pref = (AliasedBinaryExpression) expr;
			return isGroupedExpression(pref.getExpression(), groupByExprs);
		} else if (expr instanceof SourceNode) {
			SourceNode pref = (SourceNode) expr;
			return isGroupedExpression(pref.getExpression(), groupByExprs);
		} else if (expr instanceof ExpressionColumn) {
			return true;
		} else if (expr instanceof ColumnExpression) {
			return true;
		} else if (expr instanceof UnaryExpression) {
			UnaryExpression uref = (UnaryExpression) expr;
			return isGroupedExpression(uref.getOperand(), groupByExprs);
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression bref = (BinaryExpression) expr;
			return isGroupedExpression(bref.getLeft(), groupByExprs)
					&& isGroupedExpression(bref.getRight(), groupByExprs);
		} else if (expr instanceof ExpressionGroup) {
			return false;
		} else if (expr instanceof ParenthesizedExpression) {
			ParenthesizedExpression pref = (ParenthesizedExpression) expr;
			return isGroupedExpression(pref.getInner(), groupByExprs);
		} else if (expr instanceof Subselect) {
			Subselect pref = (Subselect) expr;
			return isGroupedExpression(new ExpressionGroup(pref.getQuery()),
					groupByExprs);
		} else if (expr instanceof RangeExpression) {
			RangeExpression pref = (RangeExpression) expr;
			return isGroupedExpression(pref.getLower(), groupByExprs)
					&& isGroupedExpression(pref.getUpper(), groupByExprs);
		} else if (expr instanceof BinaryComparison) {
			BinaryComparison comp = (BinaryComparison) expr;
			return isGroupedExpression(comp.getEscape(), groupByExprs)
					&& isGroupedExpression(comp.getLeft(), groupByExprs)
					&& isGroupedExpression(comp.getRight(), groupByExprs);
		} else {
			return false;
		}
	}

	/**
	 * Any identifier makes an expression non-constant; function calls are constant when all their
	 * arguments are, so NOW() is constant, and a subselect is constant when every selected column
	 * is.
	 */
	protected boolean isConstantExpression(Expression expr) {
		// An expression is constant when it references no identifiers
		if (expr == null) {
			return true;
		} else if (expr instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) expr;
			for (Expression aggExpr : fc.getArguments()) {
				boolean isConst = isConstantExpression(aggExpr);
				if (!isConst) {
					return false;
				}
			}
			return true;
		} else if (expr instanceof Identifier) {
			return false;
		} else if (expr instanceof AliasedBinaryExpression) {
			AliasedBinaryExpression pref = (AliasedBinaryExpression) expr;
			return isConstantExpression(pref.getExpression());
		} else if (expr instanceof SourceNode) {
			SourceNode pref = (SourceNode) expr;
			return isConstantExpression(pref.getExpression());
		} else if (expr instanceof ExpressionColumn) {
			return true;
		} else if (expr instanceof ColumnExpression) {
			return true;
		} else if (expr instanceof UnaryExpression) {
			UnaryExpression uref = (UnaryExpression) expr;
			return isConstantExpression(uref.getOperand());
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression bref = (BinaryExpression) expr;
			return isConstantExpression(bref.getLeft()) && isConstantExpression(bref.getRight());
		} else if (expr instanceof ExpressionGroup) {
			ExpressionGroup group = (ExpressionGroup) expr;
			for (Expression e : group.getQuery().getColumns()) {
				if (!isConstantExpression(e)) {
					return false;
				}
			}
			return true;
		} else if (expr instanceof ParenthesizedExpression) {
			ParenthesizedExpression pref = (ParenthesizedExpression) expr;
			return isConstantExpression(pref.getInner());
		} else if (expr instanceof Subselect) {
			Subselect pref = (Subselect) expr;
			return isConstantExpression(new ExpressionGroup(pref.getQuery()));
		} else if (expr instanceof RangeExpression) {
			RangeExpression pref = (RangeExpression) expr;
			return isConstantExpression(pref.getLower()) && isConstantExpression(pref.getUpper());
		} else if (expr instanceof BinaryComparison) {
			BinaryComparison comp = (BinaryComparison) expr;
			return isConstantExpression(comp.getEscape()) && isConstantExpression(comp.getLeft())
					&& isConstantExpression(comp.getRight());
		} else {
			return false;
		}
	}

}
