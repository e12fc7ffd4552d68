/*
 * Adapts the base query translator to the Analytics service. It lets joins run without a condition
 * and accepts only UNION ALL among set operators. It turns table names, nested child paths and
 * function names into quoted dotted references built from the schema cache in metadata. Nested
 * child tables are reached through UNNEST subqueries whose aliases are looked up in unnestPlan by
 * child path, so the key and value renderers need the plan to hold an entry for that path, or for
 * the empty path of the root table. createOptions hands out new options carrying a translator
 * built from this one's state.
 */
package JalvaNix;

import java.util.Hashtable;

public class AnalyticsTranslator extends CouchbaseQueryTranslator {

    public AnalyticsTranslator(QueryOptions cmd, Hashtable<String, TableSchema> ts, SchemaCache meta) {
        super(cmd, ts, meta);
    }

    @Override
    protected boolean allowsConditionlessJoins() {
        return true;
    }

    @Override
    public void checkStatement(QueryNode s) throws Exception {
        if (s instanceof CompoundNode) {
            CompoundNode qe = (CompoundNode) s;

            // A compound statement whose set operator is anything other than UNION_ALL is recorded
            // as an error before the base class checks the statement.
            if (qe.getSetOperator() != SetOperator.UNION_ALL) {
                recordError("Only UNION ALL is supported when querying without enhanced SQL", qe);
            }
        }
        super.checkStatement(s);
    }

    @Override
    protected String renderKeyspaceName(String table) throws PrefixedException {
        String bucket = metadata.getBucket(table);
        String scope = metadata.getScope(table);
        String collection = metadata.getCollection(table);

        // Builds bucket.scope.collection with each part quoted; a null or empty scope is left out,
        // giving the two-part form bucket.collection.
        String tableRef = BaseProcedure.quoteIdentifier(bucket);
        if (!StringUtil.isNullOrEmpty(scope)) {
            tableRef = tableRef + "." + BaseProcedure.quoteIdentifier(scope);
        }
        tableRef = tableRef + "." + BaseProcedure.quoteIdentifier(collection);
        return tableRef;
    }

    /*
     * Numbers the child rows of a nested path in an UNNEST subquery:
     * UNNEST (SELECT ... FROM `table`.path AS `$childRow`) AS `alias`
     */
    @Override
    protected String renderEnhancedUnnest(String alias, String pathExpression, String tableKey, boolean isMetaId, boolean isArray) throws PrefixedException {
        StringBuilder buf = new StringBuilder();

        String key = BaseProcedure.documentIdField(pathSeparator);
        // The parent's document key comes either from META(table).id or from the table's own
        // document id column, whose name documentIdField derives from pathSeparator.
        String prefix = isMetaId ? "META(`" + tableKey + "`).id" : "`" + tableKey + "`.`" + key + "`";
        buf.append(" UNNEST (SELECT CONCAT(");
        buf.append(prefix);
        // Each child row's key is the parent key, then '$', then its ROW_NUMBER in `$childRow`
        // order, so the third child of parent key k becomes k$3.
        buf.append(", '").append('$').append("', TOSTRING(ROW_NUMBER() OVER (ORDER BY `$childRow`))) AS `");
        buf.append(key);
        buf.append("`");

        // For arrays each element is exposed as the column value, which renderDocumentValue reads;
        // for objects the element's fields are spread into the row with .*.
        if (isArray) {
            buf.append(", `$childRow` AS `value` FROM ");
        } else {
            buf.append(", `$childRow`.* FROM ");
        }
        buf.append("`").append(tableKey).append("`");
        buf.append(".").append(pathExpression);
        buf.append(" AS `$childRow`) AS ");
        buf.append("`").append(alias).append("`");
        return buf.toString();
    }

    @Override
    protected String renderDocumentKey(String childTableName) throws PrefixedException {
        String pathExpression = metadata.getChildPath(childTableName);
        // A child table with no path is the root document, keyed by META id under the alias stored
        // for the empty path; nested tables read the key column built in renderEnhancedUnnest.
        if (StringUtil.isNullOrEmpty(pathExpression)) {
            return "META(" + BaseProcedure.quoteIdentifier(unnestPlan.get("").alias) + ").id";
        } else {
            return BaseProcedure.quoteIdentifier(unnestPlan.get(pathExpression).alias) + "." + BaseProcedure.quoteIdentifier(BaseProcedure.documentIdField(pathSeparator));
        }
    }

    @Override
    protected String renderDocumentValue(String childTableName) throws PrefixedException {
        String pathExpression = metadata.getChildPath(childTableName);
        // Reads the value column that renderEnhancedUnnest emits for array paths; unnestPlan must
        // already hold an entry for this table's path.
        return BaseProcedure.quoteIdentifier(unnestPlan.get(pathExpression).alias) + "." + BaseProcedure.quoteIdentifier("value");
    }

    /*
     * Quotes each part of a two- or three-part function name;
     * longer names are rejected.
     */
    @Override
    protected String renderNestedPath(String[] pathParts) throws PrefixedException {
        // Callers must pass at least two parts, because pathParts[1] is read without a check.
        if (pathParts.length > 3) {
            String message = "Scoped user-defined function names must be of the form `dataverse" + functionPathSeparator + "function` or `dataverse" + functionPathSeparator + "scope" + functionPathSeparator + "function`";
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL).code(393220)
                    .setFormattedMessage("Couchbase", new Object[]{message}).build());
        }
        // A third quoted part is appended only when the length is exactly 3, so two parts give
        // dataverse.function and three give dataverse.scope.function.
        return BaseProcedure.quoteIdentifier(pathParts[0]) + "." + BaseProcedure.quoteIdentifier(pathParts[1]) + (pathParts.length == 3 ? "." + BaseProcedure.quoteIdentifier(pathParts[2]) : "");
    }

    @Override
    public String toQueryString() throws Exception {
        // Only QueryNode statements are rendered; every other statement kind fails with error code
        // 393220.
        if (statement instanceof QueryNode) {
            return super.toQueryString();
        } else {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                    .message("Only SELECT queries are supported when using the Analytics service")
                    .code(393220).build());
        }
    }

    @Override
    public QueryOptions createOptions(ParseContext tbl) {
        // Ignores the parse context and delegates to the string overload, which also ignores its
        // database name.
        return createOptions("");
    }

    @Override
    public QueryOptions createOptions(String dbName) {
        QueryOptions result = new DefaultQueryOptions();
        // Each options object receives a new translator built by copyTranslator, not this
        // instance.
        result.setTranslator(copyTranslator());
        return result;
    }

    protected void copyStateTo(AnalyticsTranslator clone) {
        super.copyInto(clone);
    }

    protected AnalyticsTranslator copyTranslator() {
        // The new translator is constructed from this one's options, tableSchemas and metadata,
        // then copyStateTo applies the base class's copyInto for the rest of its state.
        AnalyticsTranslator clone = new AnalyticsTranslator(options, tableSchemas, metadata);
        copyStateTo(clone);
        return clone;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Goes through copyTranslator instead of Object.clone, so the copy is always built as an
        // AnalyticsTranslator.
        return copyTranslator();
    }
}
