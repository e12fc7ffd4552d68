package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The connection that runs requests. Each goes through a script of the schema registry (SYS_DATA.RSD for queries,
 * SYS_TABLES.RSD and SYS_TABLECOLUMNS.RSD for metadata, SYS_CONNECT.RSD to test the connection) to the operations
 * that CapabilityRegistry registers. Queries of the sys_ tables are answered from the metadata itself.
 */
public class Driver {
    protected final ConnectionInfo properties;
    protected final ConnectionSupport support;

    public Driver(ConnectionInfo properties, ConnectionSupport support) {
        this.properties = properties;
        this.support = support;
    }

    /**
     * Runs a script with the input and the objects its operations read; the rows it pushes come back.
     */
    protected ArrayList<AttributeItem> runScript(String name, AttributeItem input, String method,
            Hashtable<String, Object> objects) throws PrefixedException {
        final ArrayList<AttributeItem> rows = new ArrayList<AttributeItem>();
        ODataRequest request = new ODataRequest(null, null, null, null, (r, item) -> rows.add(copy(item)), 0);
        request.storeObject("connection", properties);
        request.storeObject("statestore", new ObjectStore());
        if (objects != null) {
            for (String key : objects.keySet()) {
                request.storeObject(key, objects.get(key));
            }
        }
        if (method != null) {
            request.getData().putValue("data:httpmethod", method);
        }
        request.invokeByName(name, input == null ? new AttributeItem("_input") : input, null, null, null);
        return rows;
    }

    public TableInfo[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws Exception {
        ArrayList<TableInfo> tables = new ArrayList<TableInfo>();
        for (AttributeItem row : runScript("SYS_TABLES.RSD", null, "GET", null)) {
            String name = row.getValue("TableName");
            String type = row.getValue("TableType");
            if (!matchesPattern(name, tablePattern) || (types != null && !StringUtil.contains(types, type))) {
                continue;
            }
            tables.add(new TableInfo(StringUtil.defaultIfNull(row.getValue("BaseCatalogName"), properties.getCatalog()),
                    StringUtil.defaultIfNull(row.getValue("BaseSchemaName"), properties.getSchema()), name, type,
                    row.getValue("Description"), row.getValue("Description"), false, pairsOf(row)));
        }
        return tables.toArray(new TableInfo[tables.size()]);
    }

    public Argument[] getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        if (tablePattern != null && tablePattern.indexOf('%') < 0) {
            names.add(tablePattern);
        } else {
            for (TableInfo table : getTables(catalog, schemaPattern, tablePattern, null)) {
                names.add(table.getName());
            }
        }
        ArrayList<Argument> columns = new ArrayList<Argument>();
        for (String name : names) {
            AttributeItem input = new AttributeItem("_input");
            input.putValue("TableName", name);
            for (AttributeItem row : runScript("SYS_TABLECOLUMNS.RSD", input, "GET", null)) {
                String column = row.getValue("ColumnName");
                if (!matchesPattern(column, columnPattern)) {
                    continue;
                }
                String typeName = StringUtil.defaultIfNull(row.getValue("DataTypeName"), "string");
                int size = StringUtil.toInt(row.getValue("ColumnSize"), 2000);
                columns.add(new Argument(columns.size(), properties.getCatalog(), properties.getSchema(), name, null,
                        column, column, TypeUtil.toSqlType(typeName), typeName, size, size, 0,
                        !StringUtil.toBoolean(row.getValue("IsRequired"), false),
                        StringUtil.toBoolean(row.getValue("IsReadOnly"), false), false, true, false, false,
                        StringUtil.toBoolean(row.getValue("IsKey"), false), null, row.getValue("Description"),
                        pairsOf(row)));
            }
        }
        return columns.toArray(new Argument[columns.size()]);
    }

    public QueryStatement prepareStatement(StatementContext context) throws Exception {
        return new QueryStatement(context);
    }

    /**
     * Runs a statement. The statement runs through SYS_DATA.RSD (QueryExecutor), a page of PageSize rows at a time:
     * the rows of a page are read before the next page is asked for.
     */
    public ResultSource executeQuery(QueryStatement query, ParameterList parameters, int rowLimit)
            throws Exception {
        StatementContext context = query.getContext();
        SqlStatement sql = context.getSql();
        if (sql.getStatement() == null) {
            sql = SqlParserUtil.parseStatement(sql.getParseMode() == ParseMode.UNPARSED ? toSqlStrings(sql.getSql())
                    : sql.getSql(), new BaseStatement.Config(properties).getParseContext());
        }
        if (SystemTableQuery.isSystemQuery(sql.getStatement())) {
            return new SystemTableQuery(properties).execute(sql.getStatement());
        }
        StatementKind kind = sql.getKind();
        if (kind == StatementKind.CREATE || kind == StatementKind.DROP) {
            // as the JDBC statement runs them
            return BaseStatement.runStatement(properties, this,
                    new QueryRequest(sql, parameters, context.getMode(), rowLimit));
        }
        if ((context.getMode() & CommandBehavior.SCHEMA_ONLY) == 0 && (kind == StatementKind.INSERT
                || kind == StatementKind.UPSERT || kind == StatementKind.UPDATE || kind == StatementKind.DELETE)) {
            return executeUpdate(sql);
        }
        expandStars(sql.getStatement());
        return new PagedResult(sql, context.getMode(), rowLimit);
    }

    /**
     * Expands * and t.* in a SELECT list into the columns of the tables (Option.ExpandAsteriskColumn: the translator
     * gets named columns).
     */
    private void expandStars(ParsedStatement node) throws Exception {
        if (node instanceof CompoundNode) {
            expandStars(((CompoundNode) node).getLeft());
            expandStars(((CompoundNode) node).getRight());
        }
        if (!(node instanceof FromListStatement)) {
            return;
        }
        FromListStatement query = (FromListStatement) node;
        ArrayList<TableRef> tables = new ArrayList<TableRef>(query.getTables());
        for (JoinClause join : query.getJoins()) {
            tables.add(join.getTable());
        }
        for (TableRef table : tables) {
            expandStars(table.getSubquery());
        }
        ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
        boolean expanded = false;
        for (SelectColumn column : query.getColumns()) {
            if (!(column instanceof StarExpression)) {
                columns.add(column);
                continue;
            }
            expanded = true;
            for (TableRef table : tables) {
                TableRef named = column.getTable();
                if (named != null && !named.getAlias().equalsIgnoreCase(table.getAlias())) {
                    continue;
                }
                ParsedStatement subquery = table.getSubquery();
                while (subquery instanceof CompoundNode) {
                    subquery = ((CompoundNode) subquery).getLeft();
                }
                if (subquery instanceof FromListStatement) {
                    // a subquery's columns, as its SELECT list names them
                    for (SelectColumn c : ((FromListStatement) subquery).getColumns()) {
                        columns.add(new Identifier(table, c.isAliased() ? c.getAlias() : c.getName()));
                    }
                } else if (subquery == null) {
                    for (Argument c : properties.findColumns(properties.getCatalog(), properties.getSchema(), table.getName())) {
                        columns.add(new Identifier(table, c.getName()));
                    }
                }
            }
        }
        if (expanded) {
            query.setColumns(columns);
        }
    }

    /**
     * Runs an INSERT, UPSERT, UPDATE or DELETE through SYS_DATA.RSD. Its first row gives the number of documents
     * changed (@affectedrows), the next ones their ids: the generated keys. A bulk statement (rows from a #TEMP table)
     * writes a status row per document instead; they are the generated keys, and the count is their RowsAffected.
     */
    private ResultSource executeUpdate(SqlStatement sql) throws Exception {
        Hashtable<String, Object> objects = new Hashtable<String, Object>();
        objects.put("query", sql);
        objects.put("statement", new StatementFlag(false));
        objects.put("behavior", Integer.valueOf(0));
        ResultWriter writer = properties.getResultWriter();
        writer.takeRows();
        ArrayList<AttributeItem> rows = runScript("SYS_DATA.RSD", null, null, objects);
        List<Vector> status = writer.takeRows();
        QueryResult result = new QueryResult(new Argument[0]);
        String id = BaseProcedure.documentIdField(StringUtil.defaultIfNull(properties.getProperty("PeriodsSeparator"), "."));
        result.generatedKeys = new QueryResult(status.isEmpty() ? new Argument[] { new Argument(0, null, null, null, null,
                id, id, java.sql.Types.VARCHAR, "string", 2000, 0, 0, true, true, false, true, false, false, true, null,
                null, null) } : (Argument[]) writer.getStatusColumns().toArray(new Argument[0]));
        result.updateCount = 0;
        for (Vector row : status) {
            result.generatedKeys.addRow(row.toArray());
            result.updateCount += StringUtil.toInt((String) row.get(4), 0);
        }
        for (AttributeItem row : rows) {
            if (row.getValue("@affectedrows") != null) {
                result.updateCount = StringUtil.toInt(row.getValue("@affectedrows"), 0);
            } else if (status.isEmpty()) {
                result.generatedKeys.addRow(new Object[] { row.getValue(id) });
            }
        }
        return result;
    }

    /**
     * Runs SYS_TRANSACTION.RSD: a verb (BEGIN, COMMIT, ROLLBACK) and or an autocommit setting; gives the autocommit
     * state after it.
     */
    public boolean transaction(String verb, String autoCommit) throws Exception {
        AttributeItem input = new AttributeItem("_input");
        if (verb != null) {
            input.putValue("Verb", verb);
        }
        if (autoCommit != null) {
            input.putValue("AutoCommit", autoCommit);
        }
        ArrayList<AttributeItem> rows = runScript("SYS_TRANSACTION.RSD", input, null, null);
        return rows.isEmpty() || StringUtil.toBoolean(rows.get(0).getValue("AutoCommit"), true);
    }

    public void validateConnection() throws Exception {
        runScript("SYS_CONNECT.RSD", null, null, null);
    }

    // A copy of a pushed row; a row of named values is read without regard to case, as it was written
    private static AttributeItem copy(AttributeItem item) throws PrefixedException {
        if (!item.isVectorBased()) {
            return AttributeItem.copy(item, true);
        }
        WrappedItem copy = new WrappedItem(new AttributeItem());
        copy.copyFrom(new WrappedItem(item));
        return copy.getItem();
    }

    /**
     * The text that SqlParamBinder gave, its values written as N1QL writes them ("it's \"x\""), with the
     * double-quoted strings written as SQL strings ('it''s "x"'), so that the statement reads them as values.
     * Quoted names (` and []), SQL strings and comments are kept.
     */
    static String toSqlStrings(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String close = c == '\'' ? "'" : c == '`' ? "`" : c == '[' ? "]" : text.startsWith("--", i) ? "\n"
                    : text.startsWith("/*", i) ? "*/" : null;
            if (close != null) {
                int end = text.indexOf(close, i + 1 + (c == '/' ? 1 : 0));
                while (end >= 0 && (c == '\'' || c == '`') && text.startsWith(close, end + 1)) {
                    end = text.indexOf(close, end + 2);
                }
                end = end < 0 ? text.length() : end + close.length();
                out.append(text, i, end);
                i = end - 1;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
                    char d = text.charAt(i);
                    if (d == '\\' && i + 1 < text.length()) {
                        d = text.charAt(++i);
                        switch (d) {
                            case 'n': d = '\n'; break;
                            case 't': d = '\t'; break;
                            case 'r': d = '\r'; break;
                            case 'b': d = '\b'; break;
                            case 'f': d = '\f'; break;
                            case 'u':
                                d = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                                i += 4;
                                break;
                            default:
                        }
                    }
                    value.append(d);
                }
                out.append(StringUtil.quoteLiteral(value.toString()));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A JDBC name pattern (% and _) matched without regard to case; a null pattern matches all. */
    static boolean matchesPattern(String name, String pattern) {
        return pattern == null || StringUtil.matches(name, pattern.replace('%', '*').replace('_', '?'));
    }

    /** The attributes of a row as name and value pairs. */
    static List<String> pairsOf(AttributeItem row) throws PrefixedException {
        ArrayList<String> pairs = new ArrayList<String>();
        HashMap index = row.isVectorBased() ? row.getAttributeMap() : row.getKeyIndex();
        for (Object name : index.keySet()) {
            pairs.add((String) name);
            pairs.add(row.getValue((String) name));
        }
        return pairs;
    }

    /**
     * The rows of one statement. The first page comes with the schema rows that name the columns; the next page is
     * asked for with rows@next, from the cursor that the connection keeps between requests.
     */
    private class PagedResult extends QueryResult implements PageProvider {
        private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
        private final ObjectStore state = new ObjectStore();
        private final ArrayList<String> keys = new ArrayList<String>();
        private final int rowLimit;
        private String nextPage;
        private int read;

        PagedResult(SqlStatement sql, int mode, int rowLimit) throws Exception {
            super(null);
            this.rowLimit = rowLimit;
            objects.put("query", sql);
            objects.put("statement", new StatementFlag(false));
            objects.put("behavior", Integer.valueOf(mode & CommandBehavior.SCHEMA_ONLY));
            objects.put("PAGEPROVIDER", this);
            objects.put("statestore", state);
            load(null);
        }

        @Override
        public void close() throws Exception {
            super.close();
            state.close();
        }

        public void setPage(String page) {
            nextPage = page;
        }

        @Override
        protected boolean fetch() throws Exception {
            if (nextPage == null || (rowLimit > 0 && read >= rowLimit)) {
                return false;
            }
            load(nextPage);
            return true;
        }

        private void load(String page) throws PrefixedException {
            AttributeItem input = new AttributeItem("_input");
            if (page != null) {
                input.putValue("rows@next", page);
            }
            nextPage = null;
            ArrayList<AttributeItem> schema = new ArrayList<AttributeItem>();
            for (AttributeItem row : runScript("SYS_DATA.RSD", input, null, objects)) {
                if (StringUtil.toBoolean(row.getValue("@isschema"), false)) {
                    schema.add(row);
                } else if (!row.isVectorBased() && (rowLimit <= 0 || read < rowLimit)) {
                    if (columns == null) {
                        columns = columnsOf(schema);
                    }
                    HashMap<String, Object> index = new HashMap<String, Object>();
                    for (Object key : row.getKeyIndex().keySet()) {
                        index.put(((String) key).toLowerCase(), row.getKeyIndex().get(key));
                    }
                    Vector values = row.getHashValues();
                    Object[] data = new Object[columns.length];
                    for (int i = 0; i < data.length; i++) {
                        Object at = index.get(keys.get(i));
                        data[i] = at == null || (Integer) at >= values.size() ? null : values.get((Integer) at);
                    }
                    addRow(data);
                    read++;
                }
            }
            if (columns == null) {
                columns = columnsOf(schema);
            }
        }

        /**
         * The columns the schema rows name. The translator names a column after its source ("travel.name"): the
         * result names it as the SELECT list does, where the list has as many columns.
         */
        private Argument[] columnsOf(ArrayList<AttributeItem> schema) throws PrefixedException {
            ParsedStatement node = ((SqlStatement) objects.get("query")).getStatement();
            while (node instanceof CompoundNode) {
                node = ((CompoundNode) node).getLeft();
            }
            ExpressionList<SelectColumn> selected = node instanceof FromListStatement
                    ? ((FromListStatement) node).getColumns() : null;
            Argument[] result = new Argument[schema.size()];
            for (int i = 0; i < result.length; i++) {
                AttributeItem row = schema.get(i);
                String name = row.getValue("ColumnName");
                keys.add(name.toLowerCase());
                SelectColumn column = selected != null && selected.size() == result.length ? selected.get(i) : null;
                if (column != null && (column.isAliased() || column instanceof Identifier)) {
                    name = column.isAliased() ? column.getAlias() : column.getName();
                } else if (name.indexOf('.') > 0) {
                    name = name.substring(name.indexOf('.') + 1);
                }
                String typeName = StringUtil.defaultIfNull(row.getValue("DataTypeName"), "string");
                result[i] = new Argument(i, null, null, row.getValue("TableName"), null, name, name,
                        TypeUtil.toSqlType(typeName), typeName, 2000, 0, 0, true, false, false, true, false, false,
                        false, null, null, null);
            }
            return result;
        }
    }
}
