package JalvaNix;

/**
 * Rewrites queries into equivalent forms that can be handed to the server in one piece.
 */
public class QueryRewriter {
    /**
     * Apply all rewrites to the incoming query. A rewrite that fails leaves the query as it was.
     */
    public static QueryNode rewrite(QueryNode node) {
        // The rewrites run in this order, each on the previous result. A step that throws is
        // skipped, and the next one still runs.
        QueryNode rewritten = node;

        try {
            rewritten = rewriteCountSubquery(rewritten);
        } catch (Exception ignored) {
        }
        try {
            rewritten = removeRedundantFilter(rewritten);
        } catch (Exception ignored) {
        }
        try {
            rewritten = qualifyColumns(rewritten);
        } catch (Exception ignored) {
        }

        return rewritten;
    }

    /**
     * Qualifies column references in the select list that carry an alias with the name of
     * their table.
     */
    private static QueryNode qualifyColumns(QueryNode queryToQualify) {
        // Only a from-list query has a select list to qualify.
        if (!queryToQualify.isFromList()) {
            return queryToQualify;
        }

        boolean needsRewrite = false;

        FromListStatement fromListStatement = (FromListStatement) queryToQualify;
        ExpressionList newSelectList = new ExpressionList();

        for (SelectColumn column : fromListStatement.getSelectList()) {
            boolean isAliasedReference = (column instanceof Identifier &&
                    column.getAlias() != null);

            if (isAliasedReference) {
                needsRewrite = true;

                Identifier reference = (Identifier) column;
                // If resolveTable returns null, the next line throws and rewrite keeps the query
                // as it stood.
                TableRef table = BaseProcedure.resolveTable(queryToQualify, reference.getTable());

                // Prefix the name with the table...
                String newColumnName = table.getName() + '.' + reference.getAlias();
                Identifier newReference = new Identifier(reference.getTable(), reference.getColumnName(),
                        newColumnName, reference.getBindValue(), true);
                newSelectList.add(newReference);
            } else {
                newSelectList.add(column);
            }
        }

        // Any changes ?
        if (!needsRewrite) {
            // Without any aliased reference, the query is returned as it came. Otherwise the new
            // list goes onto a clone.
            return queryToQualify;
        } else {
            FromListStatement cloned = (FromListStatement) fromListStatement.clone();
            cloned.setSelectList(newSelectList);

            return cloned;
        }
    }

    /**
     * Rewrites a query over a single source whose select list only holds count-like
     * aggregates into a query over a subselect that computes the count as "inner_count".
     * A comparison of the count in the where clause becomes a comparison on that column.
     */
    private static QueryNode rewriteCountSubquery(QueryNode node) throws Exception {
        // Must be a FROM list...
        if (!(node instanceof FromListStatement)) {
            return node;
        }

        FromListStatement topLevel = (FromListStatement) node;
        FromListStatement innerPart;
        FromListStatement outerPart;

        // A GROUP BY means we need all elements in a set...
        if (topLevel.getGroupBy() != null && topLevel.getGroupBy().size() > 0) {
            return topLevel;
        }

        if (topLevel.getOrderBy() != null && topLevel.getOrderBy().size() > 0) {
            return topLevel;
        }

        // One table ?
        TableRef tableRef = topLevel.getSingleTable();
        // Only a single plain table is rewritten.
        if (tableRef == null) {
            return topLevel;
        } else if (tableRef.hasJoin() ||
                tableRef.isSubquery() ||
                tableRef.isUnnest() ||
                tableRef.isNest()) {
            // Such sources are left alone
            return topLevel;
        }

        // (1) The select list may only hold count-like aggregates...
        for (SelectColumn column : topLevel.getSelectList()) {
            // A column that is not a unit aggregate, or whose check throws, stops the rewrite.
            try {
                if (!isUnitAggregate(column)) {
                    return topLevel;
                }
            } catch (Exception ex) {
                return topLevel;
            }
        }

        // (2a) Inspect the WHERE clause. It must be a comparison of the count with a number.
        BinaryComparison parentClause = null;

        // With no WHERE, the outer query gets no filter. A WHERE that is not a count comparison
        // stops the rewrite.
        if (topLevel.getWhere() != null) {
            parentClause = extractCountComparison(topLevel.getWhere(), "inner_count");
            if (parentClause == null) {
                return node;
            }
        }

        // (2b) Build the sub query...
        innerPart = (FromListStatement) topLevel.clone();

        // Remove the where and set the count(*) in the select list...
        innerPart.setWhere((SqlCondition) null);

        // The inner query keeps the original table but drops its WHERE and selects only COUNT(*)
        // AS inner_count.
        ExpressionList selectList = new ExpressionList();
        selectList.add(countExpression("inner_count"));

        innerPart.setSelectList(selectList);

        // Build a new query over the sub query...
        outerPart = (FromListStatement) topLevel.clone();
        outerPart.setWhere((SqlCondition) null);

        // The subselect replaces the table and is aliased after the original table name.
        outerPart.setTable(TableRef.nestedQuery(innerPart).alias("_cdata_normalizer_" + tableRef.getName()).build());

        // Next, replace all entries in the select list with a reference to inner_count...
        selectList = new ExpressionList();

        for (SelectColumn column : topLevel.getSelectList()) {
            // For example, SELECT COUNT(*) AS n FROM t WHERE COUNT(*) > 5 ends up selecting
            // inner_count AS n from the subselect, filtered by inner_count > 5.
            selectList.add(new Identifier("inner_count", column.getAlias()));
        }
        outerPart.setSelectList(selectList);

        outerPart.setFilter(parentClause);

        return outerPart;
    }

    /**
     * Little helper to build a count(*) expression.
     */
    private static FunctionCall countExpression(String columnName) {
        StarExpression starExpression = new StarExpression();
        ExpressionList expressionList = new ExpressionList();
        expressionList.add(starExpression);

        return new FunctionCall("COUNT", columnName, expressionList);
    }

    /**
     * Turns a comparison of a count-like aggregate with a number into the same comparison
     * on the given column.
     */
    private static BinaryComparison extractCountComparison(SqlCondition clause,
                                                           String columnName) throws Exception {
        // Anything but a single binary comparison yields null.
        if (!(clause instanceof BinaryComparison)) {
            return null;
        }

        BinaryComparison comparison = (BinaryComparison) clause;
        FunctionCall agg;
        Expression value;

        if (comparison.getLeft() instanceof FunctionCall) {
            agg = (FunctionCall) comparison.getLeft();
            value = comparison.getRight();
        } else {
            // If the left side is not a function call, the right side is cast to one. When neither
            // side is, the cast throws, and rewrite drops this rewrite step.
            agg = (FunctionCall) comparison.getRight();
            value = comparison.getLeft();
        }

        // Is this the right function call ?
        if (!isUnitAggregate(agg)) {
            return null;
        }

        // Is the other side a literal ?
        if (!value.hasValue()) {
            return null;
        }

        if (value.getValue().getType() != ValueType.NUMBER) {
            return null;
        }

        // The column takes the aggregate's side: COUNT(*) > 5 gives inner_count > 5, and 5 <
        // COUNT(*) gives 5 < inner_count.
        if (comparison.getLeft() instanceof FunctionCall) {
            return new BinaryComparison(new Identifier(columnName),
                    comparison.getOperator(), value);
        } else {
            return new BinaryComparison(value,
                    comparison.getOperator(),
                    new Identifier(columnName));
        }
    }

    /**
     * True for SUM(1), COUNT(*) and COUNT of a non-null literal, with the name matched in any
     * letter case.
     */
    private static boolean isUnitAggregate(Expression column) throws Exception {
        if (!(column instanceof FunctionCall)) {
            return false;
        }

        FunctionCall functionCall = (FunctionCall) column;
        String name = functionCall.getName().toUpperCase();
        ExpressionList args = functionCall.getArguments();

        if (name.equals("SUM") && args.size() == 1) {
            Expression e = (Expression) args.get(0);
            if (!e.hasValue()) {
                return false;
            }

            // Is it the number 1 ?
            return e.getValue().toInt(0) == 1;
        } else if (name.equals("COUNT") && args.size() == 1) {
            Expression e = (Expression) args.get(0);
            // A nested call, or an argument without a literal value, is rejected.
            if (e instanceof FunctionCall) {
                return false;
            } else if (e instanceof StarExpression) {
                return true;
            } else if (!e.hasValue()) {
                return false;
            } else {
                // Is it a null value ?
                return e.getValue().getType() != ValueType.NULL;
            }
        }

        return false;
    }

    /**
     * Does this expression contain an aggregate ?
     */
    public static boolean containsAggregate(Expression expression, boolean allowDeep) {
        // Only avg, count, max, min, sum and array_agg qualify, in any letter case. With
        // allowDeep, the arguments of other calls are searched recursively.
        if (!(expression instanceof FunctionCall)) {
            return false;
        }

        FunctionCall fCall = (FunctionCall) expression;
        String functionName = fCall.getName().toLowerCase();


        boolean isAggregate = functionName.equals("avg") ||
                functionName.equals("count") ||
                functionName.equals("max") ||
                functionName.equals("min") ||
                functionName.equals("sum") ||
                functionName.equals("array_agg");

        if (isAggregate) {
            return true;
        } else if (allowDeep) {
            for (Expression expr : fCall.getArguments()) {
                if (containsAggregate(expr, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rewrite a query whose where clause has the aggregate(x) > 0 pattern...
     */
    private static QueryNode removeRedundantFilter(QueryNode node) throws Exception {
        if (!(node instanceof FromListStatement)) {
            return node;
        }

        FromListStatement fromListStatement = (FromListStatement) node;
        boolean found;

        // Applies only without GROUP BY and without aggregates anywhere in the select list.
        if (fromListStatement.getGroupBy() != null &&
                fromListStatement.getGroupBy().size() > 0) {
            return node;
        }

        // Aggregates in the select list are left alone
        for (SelectColumn col : fromListStatement.getSelectList()) {
            if (containsAggregate(col, true)) {
                return fromListStatement;
            }
        }

        // Is there a where filter ?
        SqlCondition where = fromListStatement.getWhere();
        if (where == null) {
            return fromListStatement;
        }

        if (!(where instanceof BinaryComparison)) {
            return fromListStatement;
        }

        BinaryComparison compare =(BinaryComparison) where;

        found = false;

        Expression lhs = compare.getLeft();
        Expression rhs = compare.getRight();

        // Matches COUNT(*) > 0 or 0 < COUNT(*). Other operators, such as >=, keep the filter.
        if (isUnitAggregate(lhs) && isZeroNumber(rhs)) {
            found = compare.getOperator() == ComparisonOperator.BIGGER;
        } else if (isZeroNumber(lhs) && isUnitAggregate(rhs)) {
            found = compare.getOperator() == ComparisonOperator.SMALLER;
        }

        if (!found) {
            return fromListStatement;
        } else {
            // We found it. rewrite the node by removing the where clause
            FromListStatement copiedNode = (FromListStatement) fromListStatement.clone();
            // The clone drops the WHERE and is flagged to skip an empty result instead.
            copiedNode.setSkipEmptyResult(true);
            copiedNode.setWhere((SqlCondition) null);

            return copiedNode;
        }
    }

    private static boolean isZeroNumber(Expression lhs) throws Exception {
        if (!lhs.hasValue()) {
            return false;
        }

        Value literalValue = lhs.getValue();

        if (literalValue.getType() != ValueType.NUMBER) {
            return false;
        }

        // True only for a numeric literal whose toInt(0) gives 0.
        return literalValue.toInt(0) == 0;
    }

    protected TableRef rewriteTable(TableRef value) throws Exception {
        // Returns the table unchanged.
        return value;
    }

    protected SelectColumn rewriteColumn(SelectColumn value) throws Exception {
        return value;
    }
}
