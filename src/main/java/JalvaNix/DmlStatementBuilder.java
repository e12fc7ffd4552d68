/*
 * Turns child-table INSERT, UPDATE and DELETE requests into a single Couchbase UPDATE over parent
 * documents, where the child rows live in arrays reached through the keyspace's path elements. A
 * caller picks the operation with one set* method and then calls build(). build() loads the path
 * and seeds the keyspace alias. It then derives the key filter for inserts and bulk deletes,
 * writes the UPDATE, USE KEYS, SET and RETURNING frame, and hands the SET body to one append
 * method. The key and value alias maps are shared: buildForClauses and the append methods register
 * aliases that later lookups such as buildIdExpression and findAlias read back. Bulk paths read a
 * row cursor and record what they processed in childKeys and childKeyCount.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Builds the Couchbase UPDATE statements that insert, update or delete rows of
 * child tables stored as arrays inside a parent document.
 *
 * <p>
 * Setters capture the options and {@link #build()} dispatches to the INSERT,
 * UPDATE or DELETE branch, which reads the data from the state fields.
 */
class DmlStatementBuilder {
    /**
     * Renders conditions, expressions and column values and binds insert rows for the SET
     * builders; paths and aliases are built here instead.
     */
    private CouchbaseDmlQuery converter;
    /**
     * Child keyspace name: used as the UPDATE alias, as the lookup key for every schema call and,
     * lower-cased, as the key into tables.
     */
    private String keyspace;
    /**
     * Table schemas keyed by lower-cased keyspace name; read for column checks in resolveInsertKey
     * and in the object branch of appendChildUpdate.
     */
    private Hashtable<String, TableSchema> tables;
    /**
     * Supplies path elements, separator, array depth, child path, first key name, flavor and the
     * bucket, scope and collection of the keyspace.
     */
    private SchemaCache schema;
    /**
     * Separator passed to PathSqlUtil.toSqlPath and documentIdField. It is distinct from
     * schema.getSeparator(), which joins the path keys of the alias maps.
     */
    private String pathSeparator;

    /**
     * When true, rows are tied to a parent through the parent-reference column and supplying
     * Document.Id is an error; when false, the key column names the document.
     */
    private boolean nested;
    /**
     * When true, SET also reassigns the document expiration to itself, and inserted rows may not
     * carry a TTL column.
     */
    private boolean keepExpiration;
    /**
     * When true, null or empty column values are kept in inserted rows instead of being dropped.
     */
    private boolean includeNulls;

    /**
     * Flat (kind, name) pairs for the keyspace path, loaded by build(). A kind equal to "a" makes
     * the path walks iterate with a FOR clause at that element.
     */
    private String[] pathElements;
    /**
     * Maps a path key to its FOR-clause key alias; numbering follows map size, so the first
     * registered path gets `$key0`.
     */
    private HashMap<String, String> keyAliases;
    /**
     * Maps a path key to its element alias. build() seeds the empty path with the quoted keyspace,
     * and newValueAlias offsets its numbering by that entry.
     */
    private HashMap<String, String> valueAliases;

    /**
     * Decides the USE KEYS list. A bounded filter contributes literal document keys, and an
     * expression filter becomes the WHEN condition of a child INSERT. It comes from setUpdate or
     * setDelete, or is derived during build().
     */
    private KeyFilter keys;
    /**
     * Column list and literal rows of a non-bulk INSERT; each row's expressions line up by index
     * with these columns.
     */
    private Argument[] columns;
    private ExpressionList<Expression[]> valueRows;
    /**
     * SET assignments of an UPDATE; for array tables only the one named value is used.
     */
    private ExpressionList<SelectColumn> assignments;
    private SqlCondition assignmentCondition;
    /**
     * Condition selecting the elements to remove; when it is null and no bulk keys exist,
     * appendChildDelete empties the whole array.
     */
    private SqlCondition deleteCondition;

    /** Primary keys collected by {@link #collectBulkKeys()} for a bulk DELETE. */
    private ArrayList<String> bulkKeys;
    /**
     * Row cursor for bulk INSERT or DELETE; a non-null cursor selects the bulk branches. The loops
     * are do-while, so the cursor must already sit on the first row before build() runs.
     */
    private BatchRowReader keyCursor;
    /**
     * Cursor metadata whose columns, columnNames and ordinals arrays are read in parallel by the
     * same index.
     */
    private ColumnMapping bulkMetadata;

    /** Stride for bulk operations. */
    private int bulkStride;

    /** Offset for bulk operations. */
    private int bulkOffset;

    /**
     * Stays -1 until a bulk INSERT or DELETE counts its rows; it then holds the number of rows
     * selected or keys collected.
     */
    private int childKeyCount;
    /**
     * Receives the parent key of a bulk INSERT and each key of a bulk DELETE; it is never cleared,
     * so it accumulates across builds on one instance.
     */
    private ArrayList<String> childKeys;

    /**
     * Set by the last set* call. build() dispatches on it, so one setter must run before build().
     */
    private OperationType operation;

    /**
     *
     * @param converter Couchbase DML query.
     * @param keyspace Keyspace name.
     * @param tables Table schema dictionary.
     * @param schema Schema cache.
     */
    DmlStatementBuilder(CouchbaseDmlQuery converter, String keyspace,
                        Hashtable<String, TableSchema> tables,
                        SchemaCache schema) {
        this.converter = converter;
        this.keyspace = keyspace;
        this.tables = tables;
        this.schema = schema;

        // Default separator until setPathSeparator is called.
        pathSeparator = ".";
        keyAliases = new HashMap();
        valueAliases = new HashMap();
        childKeyCount = -1;
        childKeys = new ArrayList();
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setPathSeparator(String pathSeparator) {
        this.pathSeparator = pathSeparator;
    }

    public void setPreserveExpiration(boolean keepExpiration) {
        this.keepExpiration = keepExpiration;
    }

    public void setIncludeNulls(boolean includeNulls) {
        this.includeNulls = includeNulls;
    }

    /**
     * True when the schema reports the keyspace as nested. The row builders and appendChildUpdate
     * then treat each child element as one value taken from the value column, instead of an object
     * built from columns.
     */
    public boolean isArrayTable() throws PrefixedException {
        return schema.isNested(keyspace);
    }

    public int getChildKeyCount() {
        return childKeyCount;
    }

    /**
     * Returns the list itself rather than a copy, so callers see later additions.
     */
    public ArrayList<String> getChildKeys() {
        return childKeys;
    }

    /**
     * N is the map size before insertion: the first call yields `$key0` and the next new path
     * `$key1`.
     */
    private String newKeyAlias(String key) {
        String alias = "`$key" + keyAliases.size() + "`";
        keyAliases.put(key, alias);
        return alias;
    }

    /**
     * build() has already stored the keyspace under the empty key, so the map holds one entry on
     * the first call and size()-1 yields `$value0`; the next new path gets `$value1`.
     */
    private String newValueAlias(String value) {
        String alias = "`$value" + (valueAliases.size() - 1) + "`";
        valueAliases.put(value, alias);
        return alias;
    }

    /**
     * Builds the expression for the document id of a child row, joining the
     * parent id with the array indices along the path.
     */
    public String buildIdExpression(String path) throws PrefixedException {
        // With no path segments the row id is simply the document id.
        String[] segments = schema.getColumnPaths(path);
        if (segments == null) {
            return "META(" + BaseProcedure.quoteIdentifier(keyspace)
                    + ").id";
        }

        StringBuilder builder = new StringBuilder();
        // Reads loop keys from keyAliases, so the aliases for these path keys must already be
        // registered by buildForClauses or an append method. A path key with no alias is appended
        // through String.valueOf as the text null.
        builder.append("CONCAT(META(`").append(keyspace).append("`).id");

        StringBuilder pathKey = new StringBuilder();
        for (int i = 0; i < segments.length; i += 2) {
            String kind = segments[i];
            String part = segments[i + 1];

            // An array element adds the loop key of the path walked so far, before the element's
            // own name joins the path. Example: segments o/items, a/sub add the alias of items
            // here, and the final step adds the alias of items plus the separator plus sub.
            if (kind.equals("a")) {
                builder.append(", '").append('$')
                        .append("', TOSTRING(")
                        .append(keyAliases.get(pathKey.toString()))
                        .append(")");
            }

            if (i > 0) {
                pathKey.append(schema.getSeparator());
            }
            pathKey.append(part);
        }

        // The last key belongs to the loop over the full child path, separated from the previous
        // part by a literal '$'.
        builder.append(", '").append('$')
                .append("', TOSTRING(")
                .append(keyAliases.get(pathKey.toString()))
                .append(")");
        builder.append(")");

        return builder.toString();
    }

    /**
     * A null child path is looked up as the empty key, which build() maps to the quoted keyspace.
     */
    public String findAlias(String path) throws PrefixedException {
        String key = StringUtil.defaultIfNull(schema.getChildPath(path), "");
        return valueAliases.get(key);
    }

    /**
     * Performs the same lookup as findAlias.
     */
    public String findAliasByPath(String path) throws PrefixedException {
        String key = StringUtil.defaultIfNull(schema.getChildPath(path), "");
        return valueAliases.get(key);
    }

    /**
     * Builds the nested FOR clauses that walk the array path of the keyspace.
     */
    private String buildForClauses(boolean includeLast) {
        StringBuilder builder = new StringBuilder();
        StringBuilder source = new StringBuilder();
        ArrayList<String> list = new ArrayList();

        // The walk starts from the keyspace alias that build() stored under the empty path.
        source.append(valueAliases.get(""));

        for (int i = 0; i < pathElements.length; i += 2) {
            String kind = pathElements[i];
            String part = pathElements[i + 1];

            // At an array element, the expression built so far becomes a loop source: aliases are
            // registered for the path prefix, and later names are read from that element's alias.
            if (kind.equals("a")) {
                String prefix = builder.toString();
                String keyAlias = newKeyAlias(prefix);
                String valueAlias = newValueAlias(prefix);
                list.add("FOR " + keyAlias + ":" + valueAlias + " IN " + source.toString());
                source.setLength(0);
                source.append(valueAlias);
            }

            // Each name is appended as a quoted member of the current source expression.
            source.append(".").append("`").append(part).append("`");

            if (builder.length() > 0) {
                builder.append(schema.getSeparator());
            }

            builder.append(part);
        }

        // includeLast adds a loop over the complete path, so its elements become reachable through
        // the last value alias.
        if (includeLast) {
            String path = builder.toString();
            String keyAlias = newKeyAlias(path);
            String valueAlias = newValueAlias(path);
            list.add("FOR " + keyAlias + ":" + valueAlias + " IN " + source.toString());
        }

        // Clauses are emitted innermost first and carry no END; callers close all of them with a
        // single END. Example with fresh maps and the keyspace alias written as `ks`, elements o/a
        // and a/b with includeLast true yield " FOR `$key1`:`$value1` IN `$value0`.`b` FOR
        // `$key0`:`$value0` IN `ks`.`a`".
        StringBuilder suffix = new StringBuilder();
        for (int i = list.size() - 1; i >= 0; i--) {
            suffix.append(" ");
            suffix.append(list.get(i));
        }

        return suffix.toString();
    }

    /**
     * 保留文档过期时间的表达式
     */
    private String expirationClause() {
        // The self-assignment is an extra SET entry, so it begins with a comma and must follow the
        // main assignment and precede WHERE.
        if (keepExpiration) {
            return ", META().expiration = META().expiration";
        } else {
            return "";
        }
    }

    /**
     * 设置子节点插入主体信息
     * @param columns column信息
     * @param valueRows 行数据
     */
    public void setInsertRows(Argument[] columns,
                              ExpressionList<Expression[]> valueRows) {
        // Does not clear keyCursor; resolveInsertKey and appendChildInsert take the bulk path
        // whenever a cursor is set.
        operation = OperationType.INSERT;

        this.columns = columns;
        this.valueRows = valueRows;
    }

    /**
     * 为子节点设置插入信息
     * @param metadata 表列信息
     * @param cursor 结果指针
     * @param stride 批量插入的步长
     * @param offset 插入初始偏移量
     */
    public void setBulkInsert(ColumnMapping metadata, BatchRowReader cursor,
                              int stride, int offset) {
        // Rows whose zero-based index modulo stride equals offset are appended. The stride must be
        // positive, since a zero stride makes the modulo throw ArithmeticException.
        operation = OperationType.INSERT;
        keyCursor = cursor;
        bulkMetadata = metadata;
        bulkStride = stride;
        bulkOffset = offset;
    }

    /**
     * 设置children节点更新表达式和更新约束
     * @param assignments 更新表达式
     * @param condition 更新约束条件
     * @param keys 键过滤器
     */
    public void setUpdate(ExpressionList<SelectColumn> assignments,
                          SqlCondition condition, KeyFilter keys) {
        operation = OperationType.UPDATE;

        this.assignments = assignments;
        // A null condition makes the update apply to every element reached by the loops.
        assignmentCondition = condition;
        this.keys = keys;
    }

    /**
     * 设置 children DELETE 表达式
     * @param condition 删除条件
     * @param keys 键过滤器
     */
    public void setDelete(SqlCondition condition, KeyFilter keys) {
        operation = OperationType.DELETE;
        deleteCondition = condition;
        this.keys = keys;
    }

    /**
     * 为Delete创建批删除
     * @param metadata 表列信息
     * @param cursor 记录指针
     */
    public void setBulkDelete(ColumnMapping metadata, BatchRowReader cursor) {
        operation = OperationType.DELETE;

        // A set cursor makes build() collect the delete keys through collectBulkKeys.
        keyCursor = cursor;
        bulkMetadata = metadata;
    }

    /**
     * Derives the key filter of an INSERT from the key or parent column of the
     * inserted row.
     */
    private void resolveInsertKey() throws PrefixedException {
        String keyName = null;
        Expression keyExpression = null;
        String keyValue = null;
        // Stays true in the cursor branch, so bulk inserts always get a literal key filter. The
        // row branch clears it when the key expression is not a literal.
        boolean literalFound = true;

        // 对键点进行处理
        if (keyCursor != null) {
            // Reads only the cursor's current row; the first parent-reference or key column,
            // depending on nested, decides, and the loop stops there.
            for (int i = 0; i < bulkMetadata.columnNames.length; i++) {
                Argument column = bulkMetadata.columns[i];

                String value = null;
                if (keyCursor.hasValue(bulkMetadata.ordinals[i])) {
                    value = keyCursor.getString(bulkMetadata.ordinals[i]);
                }

                // 判断是否为父ID或主键
                if ((nested && BaseProcedure.isParentRefField(column))
                        || (!nested && BaseProcedure.isKeyField(column))) {
                    keyName = column.getName();
                    keyValue = value;
                    break;
                }
            }
        } else {
            TableSchema tableSchema = tables.get(keyspace.toLowerCase());
            // Only the first row decides the filter; when the filter is literal, appendChildInsert
            // later checks that every row carries the same key.
            Expression[] values = valueRows.get(0);

            for (int i = 0; i < columns.length; i++) {
                String name = columns[i].getName();

                // Columns unknown to the table schema are skipped. Unlike the cursor branch there
                // is no break, so the last matching column wins.
                if (!tableSchema.hasColumn(name)) {
                    continue;
                }

                Argument column = tableSchema.getColumn(name);
                if ((nested && BaseProcedure.isParentRefField(column))
                        || (!nested && BaseProcedure.isKeyField(column))) {
                    keyName = name;
                    keyExpression = values[i];

                    Value literal = values[i].getValue();

                    // A value with no literal leaves the key unknown when the statement is built
                    // and forces an expression filter below.
                    literalFound = literal != null;
                    if (literalFound) {
                        keyValue = literal.asString(null);
                    }
                }
            }
        }

        if (literalFound) {
            // A logically null key cannot address a parent document, so the insert fails with code
            // 393220 naming Parent or Id according to nested.
            if (CouchbaseDmlQuery.isNullValue(keyValue)) {//逻辑空处理
                if (nested) {
                    throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("INSERT row must provide a non-empty value for Document.Parent")
                            .build());
                } else {
                    throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("INSERT row must provide a non-empty value for Document.Id")
                            .build());
                }
            }

            // Nested keys carry the keyspace's array depth as their bound, which build() and
            // appendChildInsert use to split them; top-level keys use bound 0.
            if (nested) {
                keys = KeyFilter.ofExclusiveBound(schema
                        .getArrayDepth(keyspace));
            } else {
                keys = KeyFilter.ofBound(0);
            }

            keys.addKey(keyValue);
            return;
        }

        // Expression filter keyName = keyExpression; appendChildInsert renders it as the WHEN
        // condition of the FOR loops.
        keys = KeyFilter.ofExpression(new BinaryComparison(
                new Identifier(keyName), ComparisonOperator.EQUAL,
                keyExpression));
    }

    /**
     * 收集批量删除的主键
     * @throws PrefixedException
     */
    private void collectBulkKeys() throws PrefixedException {
        // Only a single key column can be bulk-deleted; any other column set falls through to the
        // 393220 error below.
        if ((bulkMetadata.columns.length == 1)
                && (BaseProcedure.isKeyField(bulkMetadata.columns[0]))) {

            //将主键索引提取
            int position = bulkMetadata.ordinals[0];

            // 过滤器中添加
            keys = KeyFilter.ofBound(schema.getArrayDepth(keyspace));
            bulkKeys = new ArrayList();

            childKeyCount = 0;

            // The current row is processed first. continue jumps to the while test, so skipped
            // rows still advance the cursor.
            do {
                String key = keyCursor.getString(position);
                // Blank or absent keys are neither counted nor added to the filter.
                if ((StringUtil.isBlank(key))
                        || (!keyCursor.hasValue(position))) {
                    continue;
                }
                childKeys.add(key);

                childKeyCount += 1;

                bulkKeys.add(key);
                keys.addKey(key);

            } while (keyCursor.next());

            return;
        }

        throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                .category(ErrorCategory.SQL).code(393220)
                .message("Bulk child DELETE can only use the primary key")
                .build());
    }

    /**
     * Returns the value appended to the child array for one inserted row.
     */
    private String buildChildRow(Argument[] columns, Expression[] values,
                                 String key) throws Exception {
        String idValue = null;
        String valueJson = null;
        // Binds the literal expressions into text values indexed like columns, with pathMap
        // optionally renaming field names.
        InsertRowValues bound = converter.buildInsertValues(columns, values, null);

        if (isArrayTable()) {
            for (int i = 0; i < columns.length; i++) {
                Argument column = columns[i];

                // A row with fewer expressions than columns fails, naming the first column without
                // a value.
                if (values.length <= i) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message("Value for column ["
                                            + column.getName()
                                            + "] not provided in row").build());
                }

                String value = bound.values[i];
                // Key columns are refused in nested mode and otherwise supply the row's key; a
                // logically null value leaves idValue unset.
                if (BaseProcedure.isKeyField(column)) {
                    if (nested) {
                        throw ErrorWrapper.create(
                                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                        .code(393220)
                                        .message(
                                                "Cannot provide Document.Id value when inserting into child table")
                                        .build());
                    }

                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((BaseProcedure.isParentRefField(column))
                        && (nested)) {
                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((keepExpiration)
                        && BaseProcedure.isTtlField(column)) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message(
                                            "Cannot provide TTL value when inserting into child table")
                                    .build());

                } else if ((StringUtil.equalsIgnoreCase(column.getName(), "value"))) {
                    // For array tables the element is the value column; an empty value with
                    // includeNulls off yields null, so the caller appends nothing for that row.
                    if ((!includeNulls)
                            && (CouchbaseDmlQuery.isNullOrEmpty(value))) {
                        valueJson = null;
                    } else {
                        valueJson = CouchbaseDmlQuery.nullIfBlank(value);
                    }
                }

            }

        } else {
            // Object rows: each other column whose value survives the null filter becomes a JSON
            // field.
            boolean allNull = true;
            JsonDocumentBuilder json = new JsonDocumentBuilder();
            json.setPrettyPrint(false);

            for (int i = 0; i < columns.length; i++) {
                Argument column = columns[i];

                if (values.length <= i) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message("Value for column ["
                                            + column.getName()
                                            + "] not provided in row").build());
                }

                String value = bound.values[i];
                if (BaseProcedure.isKeyField(column)) {
                    if (nested) {
                        throw ErrorWrapper.create(
                                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                        .code(393220)
                                        .message(
                                                "Cannot provide Document.Id value when inserting into child table")
                                        .build());
                    }

                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((BaseProcedure.isParentRefField(column))
                        && (nested)) {
                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((keepExpiration)
                        && (BaseProcedure.isTtlField(column))) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message(
                                            "Cannot provide TTL value when inserting into child table")
                                    .build());

                } else if ((includeNulls)
                        || (!CouchbaseDmlQuery.isNullOrEmpty(value))) {
                    allNull = false;

                    // The field path comes from the column's field name, optionally renamed
                    // through pathMap, plus its PathSpec property.
                    String fieldName = BaseProcedure.getFieldName(column);
                    if ((bound.pathMap != null)
                            && (bound.pathMap
                            .containsKey(fieldName))) {
                        fieldName = bound.pathMap
                                .get(fieldName);
                    }

                    String pathSpec = StringUtil.defaultIfNull(
                            column.getProperty("other:PathSpec"), "");

                    json.put(converter.buildJsonPath(fieldName,
                                    pathSpec),
                            CouchbaseDmlQuery.nullIfBlank(value),
                            JsonValueMode.RAW);
                }
            }

            // A row with no kept fields still appends an empty object, so the array gains one
            // element per row.
            if (allNull) {
                valueJson = "{}";
            } else {
                valueJson = json.toString();
            }
        }

        // Every row must supply its parent or document key, or the insert fails.
        if (idValue == null) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("INSERT row must provide a value for the primary key")
                    .build());
        }

        // With a literal filter, each row's trimmed key must equal the filter's first key, because
        // the statement appends to the single parent that key addresses.
        if (key != null && !idValue.trim().equals(key)) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("Multiple-value inserts on child tables must share the same primary key")
                    .build());
        }

        return valueJson;
    }

    /**
     * Returns the value appended to the child array for the current row of the
     * key cursor.
     */
    private String buildBulkChildRow(String key) throws Exception {
        String idValue = null;
        String valueJson = null;
        // Reads the cursor's current row as text; these values replace the expressions used by
        // buildChildRow when binding.
        String[] names = CouchbaseDmlQuery.readRowValues(
                bulkMetadata, keyCursor);

        InsertRowValues bound = converter.buildInsertValues(bulkMetadata.columns, null, names);

        // Applies the same column rules as buildChildRow, to the cursor's columns.
        if (isArrayTable()) {
            for (int i = 0; i < bulkMetadata.columnNames.length; i++) {
                Argument column = bulkMetadata.columns[i];

                String value = bound.values[i];
                if (BaseProcedure.isKeyField(column)) {
                    if (nested) {
                        throw ErrorWrapper.create(
                                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                        .code(393220)
                                        .message(
                                                "Cannot provide Document.Id value when inserting into child table")
                                        .build());
                    }

                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((BaseProcedure.isParentRefField(column))
                        && (nested)) {
                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((keepExpiration)
                        && (BaseProcedure.isTtlField(column))) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message(
                                            "Cannot provide TTL value when inserting into child table")
                                    .build());

                } else if ((StringUtil.equalsIgnoreCase(column.getName(), "value"))) {
                    if ((!includeNulls)
                            && (CouchbaseDmlQuery.isNullOrEmpty(value))) {
                        valueJson = null;
                    } else {
                        valueJson = CouchbaseDmlQuery.nullIfBlank(value);
                    }
                }

            }

        } else {
            boolean allNull = true;
            JsonDocumentBuilder json = new JsonDocumentBuilder();
            json.setPrettyPrint(false);

            for (int i = 0; i < bulkMetadata.columnNames.length; i++) {
                Argument column = bulkMetadata.columns[i];

                String value = bound.values[i];
                if (BaseProcedure.isKeyField(column)) {
                    if (nested) {
                        throw ErrorWrapper.create(
                                new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                        .code(393220)
                                        .message(
                                                "Cannot provide Document.Id value when inserting into child table")
                                        .build());
                    }

                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((BaseProcedure.isParentRefField(column))
                        && (nested)) {
                    if (!CouchbaseDmlQuery.isNullValue(value)) {
                        idValue = StringUtil.unquote(value, true);
                    }

                } else if ((keepExpiration)
                        && (BaseProcedure.isTtlField(column))) {
                    throw ErrorWrapper.create(
                            new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
                                    .code(393220)
                                    .message(
                                            "Cannot provide TTL value when inserting into child table")
                                    .build());

                } else if ((includeNulls)
                        || (!CouchbaseDmlQuery.isNullOrEmpty(value))) {
                    allNull = false;

                    String fieldName = BaseProcedure.getFieldName(column);
                    if ((bound.pathMap != null)
                            && (bound.pathMap.containsKey(fieldName))) {
                        fieldName = bound.pathMap.get(fieldName);
                    }

                    String pathSpec = StringUtil.defaultIfNull(column
                            .getProperty("other:PathSpec"), "");

                    // Uses the two-argument put, whereas literal rows pass JsonValueMode.RAW.
                    json.put(converter.buildJsonPath(fieldName
                            , pathSpec),
                            CouchbaseDmlQuery.nullIfBlank(value));
                }
            }

            if (allNull) {
                valueJson = "{}";
            } else {
                valueJson = json.toString();
            }
        }

        if (idValue == null) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("INSERT row must provide a value for the primary key")
                    .build());
        }

        // Each cursor row must carry exactly the key the filter was built from.
        if (key != null && !idValue.equals(key)) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("Multiple-value inserts on child tables must share the same primary key")
                    .build());
        }

        return valueJson;
    }

    /**
     * Appends the SET part of a child INSERT, which appends the new rows to the
     * child array.
     */
    private void appendChildInsert(StringBuilder builder) throws PrefixedException {
        String pathExpression = null;
        SqlCondition condition = null;
        String parentKey = null;

        // A literal filter targets a known parent, and its first key becomes the key every row is
        // checked against.
        if (keys.bounded) {
            parentKey = keys.getKeys()[0];

            if (nested) {
                // Nested keys are split into segments by the filter bound; buildPathExpression
                // turns them into a direct array path that needs no FOR loops.
                String[] segments = BaseProcedure.splitSegments(parentKey,
                        keys.bound);
                if (segments == null) {
                    throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("Unable to parse [" + parentKey + "] as the parent key for " + keyspace)
                            .build());
                }

                pathExpression = PathSqlUtil.buildPathExpression(pathElements,
                        segments, BaseProcedure.quoteIdentifier(keyspace), false);

            }
        } else {
                // An expression filter becomes a WHEN condition over the FOR loops.
                condition = (SqlCondition) keys.expression;
        }

        String forClauses = null;
        String target;

        if (pathExpression != null) {
            target = pathExpression;
        } else {
            // Without a direct path, loops run down to the last array level, and the tail path
            // starts from the value alias of the first key name.
            forClauses = buildForClauses(true);

            String firstKey = StringUtil.defaultIfNull(schema.getFirstKeyName(keyspace), "");
            target = PathSqlUtil.tailPathExpression(pathElements, valueAliases.get(firstKey));
        }

        builder.append(target);
        // IFMISSINGORNULL treats a missing or null array as empty, so ARRAY_APPEND has an array to
        // extend; each row is passed as a further argument.
        builder.append(" = ARRAY_APPEND(IFMISSINGORNULL(").append(target).append(", [])");

        try {
            if (keyCursor != null) {//插入数据处理方式
                // Bulk insert records the parent key once and then selects rows by stride and
                // offset. Example: stride 3 and offset 1 pick rows 1, 4 and 7. childKeyCount
                // counts selected rows even when a row yields no element.
                childKeys.add(parentKey);
                childKeyCount = 0;

                int i = 0;
                do {
                    if (i % bulkStride != bulkOffset) {
                        i++;
                    } else {
                        i++;
                        childKeyCount += 1;

                        String row = buildBulkChildRow(parentKey);

                        if (row != null) {
                            builder.append(", ").append(row);
                        }
                    }
                } while (keyCursor.next());

            } else {
                // All literal rows are tried; rows returning null, such as excluded array values,
                // are skipped.
                for (int i = 0; i < valueRows.size(); i++) {
                    String row = buildChildRow(columns,
                            valueRows.get(i), parentKey);
                    if (row != null) {
                        builder.append(", ").append(row);
                    }
                }
            }
        } catch (PrefixedException pe) {
            throw pe;
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                    393220,
                    "Could not build row for child INSERT: "
                            + StringUtil.getMessage(e)));
        }

        builder.append(")");

        // FOR clauses and WHEN are written only with an expression filter; with a literal key the
        // assignment stands alone.
        if (condition != null) {
            builder.append(forClauses);

            try {
                builder.append(" WHEN ").append(converter.renderCondition(condition));
            } catch (PrefixedException pe) {
                throw pe;
            } catch (Exception e) {
                throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                        393220,
                        "Could not build condition for child INSERT: "
                                + StringUtil.getMessage(e)));
            }

            builder.append(" END");
        }

        builder.append(expirationClause());
    }

    /**
     * 子更新表达式
     * @param builder 语句缓冲
     * @param flavor WHERE 条件
     * @throws PrefixedException
     */
    private void appendChildUpdate(StringBuilder builder, String flavor) throws PrefixedException {
        if (isArrayTable()) {
            //Array类型处理，无Key值，使用Alias对应
            String childPath = schema.getChildPath(keyspace);

            // The inner loop's aliases are registered before buildForClauses, so they take the
            // lowest numbers and the outer loops get the following ones.
            String keyAlias = newKeyAlias(childPath);
            String valueAlias = newValueAlias(childPath);

            String firstKey = StringUtil.defaultIfNull(schema
                    .getFirstKeyName(keyspace), "");

            // includeLast is false because the loop over the child array itself is written
            // explicitly below.
            String forClauses = buildForClauses(false);
            String target = PathSqlUtil.tailPathExpression(pathElements,
                    valueAliases.get(firstKey));

            Expression valueExpression = null;
            // Only the assignment named value, case-insensitively, is used; if several match the
            // last wins, and other columns are ignored.
            for (Object object : assignments) {
                if (StringUtil.equalsIgnoreCase(((SelectColumn) object)
                        .getName(), "value")) {
                    valueExpression = ((SelectColumn) object).getExpression();
                }
            }

            if (valueExpression == null) {
                throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                        .category(ErrorCategory.SQL).code(393220)
                        .message("UPDATE of array table must assign the value column")
                        .build());
            }

            String valueText;
            try {
                valueText = converter.renderExpression(valueExpression);
            } catch (PrefixedException pe) {
                throw pe;
            } catch (Exception e) {
                throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                        393220,
                        "Could not build assignment for child array UPDATE: "
                                + StringUtil.getMessage(e)));
            }
            builder.append(target).append(" = ");
            // Without a condition every element is replaced. With one, CASE keeps the old element
            // where the condition fails, e.g. t = ARRAY CASE WHEN c THEN v ELSE `$value0` END FOR
            // `$key0`:`$value0` IN t END.
            if (assignmentCondition == null) {
                builder.append("ARRAY ").append(valueText);
            } else {
                try {
                    builder.append("ARRAY CASE WHEN ")
                            .append(converter.renderCondition(assignmentCondition))
                            .append(" THEN ").append(valueText).append(" ELSE ")
                            .append(valueAlias).append(" END");
                } catch (PrefixedException pe) {
                    throw pe;
                } catch (Exception e) {
                    throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                            393220,
                            "Could not build condition for child array UPDATE: "
                                    + StringUtil.getMessage(e)));
                }
            }
            builder.append(" FOR ").append(keyAlias).append(":").append(valueAlias)
                    .append(" IN ").append(target);
            builder.append(" END");
            // Outer loops, when present, wrap the whole assignment and need their own END.
            if (!StringUtil.isBlank(forClauses)) {
                builder.append(forClauses);
                builder.append(" END");
            }

        } else {
            //对象类型
            String forClauses = buildForClauses(true);

            String childPath = schema.getChildPath(keyspace);
            String valueAlias = valueAliases.get(childPath);

            TableSchema tableSchema = tables.get(keyspace.toLowerCase());

            boolean first = true;
            // Each assignment becomes its own entry followed by the same loops, optional WHEN and
            // END; entries are separated by commas.
            for (Object object1 : assignments) {
                if (!first) {
                    builder.append(", ");
                }
                first = false;

                Argument column = tableSchema
                        .getColumn(((SelectColumn) object1).getName());

                // Key, parent-reference and TTL columns are read-only here, and assigning one
                // fails with 393220.
                if ((BaseProcedure.isKeyField(column))
                        || (BaseProcedure.isParentRefField(column))
                        || (BaseProcedure.isTtlField(column))) {
                    throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("Could not build child UPDATE: query writes read-only field "
                                    + column.getName()).build());
                }

                String fieldName = BaseProcedure.getFieldName(column);
                String pathSpec = StringUtil.defaultIfNull(
                        column.getProperty("other:PathSpec"), "");

                // The left side is the element alias followed by the column's SQL path, built from
                // its field name and PathSpec and joined with pathSeparator.
                builder.append(valueAlias).append(".")
                        .append(PathSqlUtil
                                .toSqlPath(fieldName, pathSpec, pathSeparator))
                        .append(" = ");

                Expression value = ((SelectColumn) object1).getExpression();
                try {
                    builder.append(converter.buildValueExpr(column, value));
                } catch (PrefixedException pe) {
                    throw pe;
                } catch (Exception e) {
                    throw ErrorWrapper.wrap(e, new ErrorDetails(
                            ErrorCategory.SQL, 393220,
                            "Could not build value for child UPDATE: "
                                    + StringUtil.getMessage(e)));
                }

                builder.append(forClauses);

                if (assignmentCondition != null) {
                    builder.append(" WHEN ");
                    try {
                        builder.append(converter.renderCondition(assignmentCondition));
                    } catch (PrefixedException pe) {
                        throw pe;
                    } catch (Exception e) {
                        throw ErrorWrapper.wrap(e, new ErrorDetails(
                                ErrorCategory.SQL, 393220,
                                "Could not build filter for child UPDATE: "
                                        + StringUtil.getMessage(e)));
                    }
                }

                builder.append(" END");
            }
        }

        // Expiration and the WHERE flavor follow all assignments, for both branches.
        builder.append(expirationClause());
        if (!StringUtil.isBlank(flavor)) {
            builder.append(" WHERE ").append(flavor);
        }
    }

    /**
     * Appends the SET part of a child DELETE, which keeps only the array
     * elements that do not match the condition.
     */
    private void appendChildDelete(StringBuilder builder, String flavor) throws PrefixedException {
        Expression expression;
        SqlCondition condition;
        String childPath = schema.getChildPath(keyspace);

        // Inner-loop aliases come first, then the outer loops without the last level, the same
        // layout as the array update.
        String keyAlias = newKeyAlias(childPath);
        String valueAlias = newValueAlias(childPath);

        String firstKey = StringUtil.defaultIfNull(schema.getFirstKeyName(keyspace), "");

        String forClauses = buildForClauses(false);

        String target = PathSqlUtil.tailPathExpression(pathElements, valueAliases.get(firstKey));

        builder.append(target).append(" = ");

        // Bulk delete turns the collected keys into documentIdField IN [k1, k2, ...], tested
        // against each element.
        if (bulkKeys != null) {
            ArrayList<ColumnExpression> list = new ArrayList();
            for (String bulkKey : bulkKeys) {
                list.add(new ColumnExpression(ValueType.STRING, bulkKey));
            }

            expression = new ExpressionArray(list.toArray(new Expression[0]));
            condition = new BinaryComparison(new Identifier(
                    BaseProcedure.documentIdField(pathSeparator)), ComparisonOperator.IN, expression);

        } else {
            condition = deleteCondition;
        }

        // Elements are kept where the condition is false, so matching ones are removed; with no
        // condition the array becomes empty.
        if (condition != null) {
            try {
                builder.append("ARRAY ").append(valueAlias).append(" FOR ")
                        .append(keyAlias).append(":").append(valueAlias)
                        .append(" IN ").append(target)
                        .append(" WHEN NOT (")
                        .append(converter.renderCondition(condition)).append(")")
                        .append(" END");
            } catch (PrefixedException pe) {
                throw pe;
            } catch (Exception e) {
                throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                        393220,
                        "Could not build condition for child DELETE: "
                                + StringUtil.getMessage(e)));
            }

        } else {
            builder.append("[]");
        }

        // Outer loops wrap the assignment when the child array sits below other arrays.
        if (!StringUtil.isBlank(forClauses)) {
            builder.append(forClauses);
            builder.append(" END");
        }

        // SET assignments must precede the WHERE clause
        builder.append(expirationClause());

        if (!StringUtil.isBlank(flavor)) {
            builder.append(" WHERE ").append(flavor);
        }
    }

    /**
     * Builds the complete UPDATE statement for the configured operation.
     */
    public String build() throws PrefixedException {
        // Path elements and the empty-path alias must exist before any key or SET building, since
        // both are read there.
        pathElements = schema.getColumnPaths(keyspace);

        valueAliases.put("", BaseProcedure.quoteIdentifier(keyspace));

        // Insert and bulk delete derive their filter here; update and plain delete use the filter
        // passed to their setter.
        if (operation == OperationType.INSERT) {
            resolveInsertKey();

        } else if ((operation == OperationType.DELETE) && (keyCursor != null)) {
            collectBulkKeys();
        }

        String flavor = schema.getFlavor(keyspace);

        StringBuilder builder = new StringBuilder();
        // A bounded filter becomes a USE KEYS list. An expression filter, or one with no keys,
        // leaves USE KEYS out.
        if (keys.bounded) {
            String[] keyValues = keys.getKeys();
            HashMap<String, String> map = new HashMap<>();

            if (keyValues.length > 0) {
                boolean ok = true;

                // Nested keys are split by the filter bound and only their first segment is kept,
                // so keys sharing it collapse into one entry; one unsplittable key drops USE KEYS
                // entirely.
                if (nested) {
                    for (int i = 0; i < keyValues.length; i++) {
                        String[] parts = BaseProcedure.splitSegments(keyValues[i], keys.bound);
                        if (parts == null) {
                            ok = false;
                            break;
                        }

                        map.put(parts[0], parts[0]);  //只取第一段
                    }

                } else {
                    for(String keyValue : keyValues){
                        map.put(keyValue, keyValue);
                    }
                }

                // Distinct keys are ordered by StringUtil.sortedKeys and quoted into a bracketed
                // list; for example, keys b, a, b give two entries.
                if (ok) { // 拼接key值
                    builder.append("[");

                    String[] sortedKeys = StringUtil.sortedKeys(map, true);
                    for (int i = 0; i < sortedKeys.length; i++) {
                        if (i > 0) {
                            builder.append(", ");
                        }

                        builder.append(StringUtil.quote(sortedKeys[i], true));
                    }

                    builder.append("]");
                }
            }
        }

        StringBuilder builder1 = new StringBuilder();

        // Appended below as bucket, then the getScope value, then the getCollection value; the
        // local variable names are swapped relative to their sources.
        String scopeName = schema.getCollection(keyspace);
        String collectionName = schema.getScope(keyspace);

        String bucketName = schema.getBucket(keyspace);

        // UPDATE 及 CollectionName IF Exist
        builder1.append("UPDATE ").append('`').append(bucketName).append('`');

        // Blank scope or collection parts are left out, giving a shorter keyspace path.
        if (!StringUtil.isBlank(collectionName)) {
            builder1.append('.').append('`').append(collectionName).append('`');
        }
        if (!StringUtil.isBlank(scopeName)) {
            builder1.append('.').append('`').append(scopeName).append('`');
        }

        // Aliasing the statement as the child keyspace lets SET paths start from that name.
        builder1.append(" AS `").append(keyspace).append("`");

        if (builder.length() != 0) {
            builder1.append(" USE KEYS ").append(builder.toString());
        }

        builder1.append(" SET ");

        // Each branch appends its own expiration and WHERE parts; enum values other than these
        // three add nothing after SET.
        switch (operation) {
            case INSERT:
                appendChildInsert(builder1);
                break;
            case UPDATE:
                appendChildUpdate(builder1, flavor);
                break;
            case DELETE:
                appendChildDelete(builder1, flavor);
                break;
            default:
                break;
        }

        // Returns each changed document's id under the document-id field name built from
        // pathSeparator.
        builder1.append(" RETURNING META().id AS ");

        builder1.append(BaseProcedure.quoteIdentifier(
                BaseProcedure.documentIdField(pathSeparator)));

        return builder1.toString();
    }
}
