package JalvaNix;

public class FromListStatement extends CompoundNodeBase {
    private ExpressionList<TableRef> tables = new ExpressionList<TableRef>();
    private SqlCondition where;
    private SqlCondition having;
    private boolean distinct;
    private boolean aggregate;
    private boolean skipEmptyResult;
    private LimitClause limitClause;
    private Object extra;

    public FromListStatement(ParseContext owner) {
        super(owner);
    }

    public FromListStatement(ExpressionList<SelectColumn> columns, SqlCondition where,
            SqlCondition having, ExpressionList<JoinClause> joins, ExpressionList<Expression> groupBy,
            boolean distinct, TableRef table, ExpressionList<ColumnExpression> orderBy, boolean aggregate,
            LimitClause limitClause, ParseContext owner, boolean skipEmptyResult, Object extra) {
        super(owner);
        this.columns = columns;
        this.where = where;
        this.having = having;
        this.joins = joins;
        this.groupBy = groupBy;
        this.distinct = distinct;
        this.table = table;
        this.orderBy = orderBy;
        this.aggregate = aggregate;
        this.limitClause = limitClause;
        this.skipEmptyResult = skipEmptyResult;
        this.extra = extra;
    }

    public ExpressionList<TableRef> getTables() {
        return tables;
    }

    public ExpressionList<TableRef> getFromTables() {
        return tables;
    }

    public ExpressionList<TableRef> getSources() {
        return tables;
    }

    // The only source of the FROM clause, or null when it reads several (or none)
    public TableRef getSingleTable() {
        if ((joins != null && joins.size() > 0) || (tables != null && tables.size() > 1)) {
            return null;
        }
        return tables != null && tables.size() == 1 ? tables.get(0) : table;
    }

    public void setColumns(ExpressionList<SelectColumn> newColumns) {
        columns = newColumns;
    }

    public ExpressionList<SelectColumn> getSelectList() {
        return columns;
    }

    public void setSelectList(ExpressionList<SelectColumn> newColumns) {
        columns = newColumns;
    }

    @Override
    public SqlCondition getWhere() {
        return where;
    }

    @Override
    public void setWhere(SqlCondition newWhere) {
        where = newWhere;
    }

    // The new table also takes the first table's place in the FROM list
    @Override
    public void setTable(TableRef newTable) {
        if (tables != null && tables.size() > 0 && tables.get(0) == table) {
            tables.set(0, newTable);
        }
        super.setTable(newTable);
    }

    public void setFilter(BinaryComparison filter) {
        where = filter;
    }

    public void setSkipEmptyResult(boolean skip) {
        skipEmptyResult = skip;
    }

    public boolean isSkipEmptyResult() {
        return skipEmptyResult;
    }

    @Override
    public boolean isFromList() {
        return true;
    }

    @Override
    public boolean isAggregate() {
        return aggregate;
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
        for (TableRef t : tables) {
            t.accept(visitor);
        }
        for (JoinClause j : joins) {
            j.getTable().accept(visitor);
            if (j.getCondition() != null) {
                j.getCondition().process(visitor);
            }
        }
        for (SelectColumn c : columns) {
            c.accept(visitor);
        }
        if (where != null) {
            where.process(visitor);
        }
        if (having != null) {
            having.process(visitor);
        }
    }

    // A SELECT reading one table, with no joins
    @Override
    public boolean isSimple() {
        return (joins == null || joins.size() == 0) && (tables == null || tables.size() <= 1);
    }

    public SqlCondition getHaving() {
        return having;
    }

    public void setHaving(SqlCondition newHaving) {
        having = newHaving;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean isDistinct) {
        distinct = isDistinct;
    }

    public LimitClause getLimitClause() {
        return limitClause;
    }

    public void setLimitClause(LimitClause clause) {
        limitClause = clause;
    }

    // Matches the FROM tables and the joined tables, by alias or name
    @Override
    public TableRef findTable(String lookupName) {
        TableRef found = super.findTable(lookupName);
        if (found != null || lookupName == null) {
            return found;
        }
        for (TableRef t : allTables()) {
            if (StringUtil.equalsIgnoreCase(lookupName, t.getLookupName())
                    || StringUtil.equalsIgnoreCase(lookupName, t.getName())) {
                return t;
            }
        }
        return null;
    }

    @Override
    public TableRef findTableByAlias(String tableAlias) {
        for (TableRef t : allTables()) {
            if (StringUtil.equalsIgnoreCase(tableAlias, t.getAlias())) {
                return t;
            }
        }
        return null;
    }

    private ExpressionList<TableRef> allTables() {
        ExpressionList<TableRef> all = new ExpressionList<TableRef>();
        if (tables != null) {
            all.addAll(tables);
        }
        if (table != null && !all.contains(table)) {
            all.add(0, table);
        }
        if (joins != null) {
            for (JoinClause j : joins) {
                all.add(j.getTable());
            }
        }
        return all;
    }

    @Override
    public TableRef findByName(String name) {
        return findTable(name);
    }

    @Override
    public ExpressionList<JoinClause> getRecords() {
        return joins;
    }

    @Override
    public TableRef getSchema() {
        return table;
    }

    @Override
    public void setRecords(ExpressionList<SelectColumn> records) {
        columns = records;
    }

    @Override
    public void setExtraItems(ExpressionList<ExtraItem> items) {
        extra = items;
    }

    @Override
    public ExpressionList<ExtraItem> getExtraItems() {
        return extra instanceof ExpressionList ? (ExpressionList<ExtraItem>) extra : new ExpressionList<ExtraItem>();
    }

    @Override
    public Object clone() {
        FromListStatement copy = new FromListStatement(owner);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ParsedStatement src) {
        super.copyFrom(src);
        FromListStatement f = (FromListStatement) src;
        tables = f.tables == null ? null : (ExpressionList<TableRef>) f.tables.clone();
        where = f.where;
        having = f.having;
        distinct = f.distinct;
        aggregate = f.aggregate;
        skipEmptyResult = f.skipEmptyResult;
        limitClause = f.limitClause;
        extra = f.extra;
    }
}
