package JalvaNix;

/**
 * The abstract base class of a query node.
 */
public abstract class ParsedStatement implements Visitable, SyntaxNode {
    protected ParseContext owner;

    protected ExpressionList<String> names = new ExpressionList<String>();
    protected String alias;
    protected TableRef table;

    protected ExpressionList<ColumnExpression> orderBy = new ExpressionList<ColumnExpression>();

    protected int index = 0;
    protected ExpressionList<Constraint> constraints = null;

    protected ParsedStatement(ParseContext owner) {
        this.owner = owner;
    }

    public abstract void accept(SqlVisitor visitor) throws Exception;

    public ParseContext getOwner() {
        return owner;
    }

    // The table read by this node
    public TableRef getTable() {
        return table;
    }

    public ExpressionList<String> getNames() {
        return names;
    }

    // Get the selected fields of this node
    public ExpressionList<SelectColumn> getFields() {
        return new ExpressionList<SelectColumn>();
    }

    // Set the selected fields of this node
    public void setFields(ExpressionList<SelectColumn> newFields) {
        ;
    }

    public ExpressionList getExpressions() {
        return new ExpressionList();
    }

    public void setConstraints(ExpressionList<Constraint> newConstraints) {
        constraints = newConstraints;
    }

    public ExpressionList<Constraint> getConstraints() {
        return constraints;
    }

    // Return the WHERE condition of this node
    public SqlCondition getWhere() {
        return null;
    }

    // Set the WHERE condition of this node
    public void setWhere(SqlCondition newWhere) {
        ;
    }

    // AND a condition to the WHERE condition; does nothing here
    public void attachWhere(SqlCondition info) {
        ;
    }

    // Return the names (or their alias) of all columns in this node
    public ExpressionList<String> getFieldNames() {
        ExpressionList<String> fieldNames = new ExpressionList<String>();
        for (SelectColumn col : getFields()) {
            fieldNames.add(col.getName());
        }
        return fieldNames;
    }

    // Return the column with the given name (or alias) in this node, if any
    public SelectColumn findField(String tableAlias, String colName) {
        if (colName == null)
            return null;

        // If the table qualifier is set, only columns of that table are considered
        TableRef tableQualifier = null;

        if (tableAlias != null && tableAlias.length() > 0) {
            tableQualifier = findTable(tableAlias);
            if (tableQualifier != null && tableQualifier.isResolved()) {
                SelectColumn column = tableQualifier.getQueryNode().findField(null, colName);
                if (column != null) {
                    return column;
                }
            }
        }

        // Try to resolve, by iterating over all fields in this node
        ExpressionList<SelectColumn> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            SelectColumn column = fields.get(i);

            String fieldName = column.getName();
            String fieldAlias = column.getAlias();
            TableRef parent = column.getTable();

            boolean isSingleColumn = true;
            if (tableQualifier != null) {
                String tableName = tableQualifier.getName();
                String lookupName = tableQualifier.getLookupName();

                if (parent != null) {
                    if (tableAlias.equals(parent.getName()) || tableAlias.equals(parent.getLookupName())) {
                        isSingleColumn = true;
                    } else if (tableName.equals(parent.getName()) || tableName.equals(parent.getLookupName())) {
                        isSingleColumn = true;
                    } else if (lookupName.equals(parent.getName()) || lookupName.equals(parent.getLookupName())) {
                        isSingleColumn = true;
                    } else {
                        isSingleColumn = false;
                    }
                }
            }

            if (isSingleColumn == true) {
                if (column instanceof Identifier) {
                    // Simple identifier, compare name or alias
                    if (colName.equalsIgnoreCase(fieldName) || colName.equalsIgnoreCase(fieldAlias)) {
                        return column;
                    }
                } else {
                    // Other columns are matched by their alias only
                    if (colName.equalsIgnoreCase(fieldAlias)) {
                        return column;
                    }
                }
            }
        }

        return null;
    }

    // Find table with given lookup name
    public TableRef findTable(String lookupName) {
        TableRef targetTable = null;
        TableRef currentTable = getTable();

        // Match against the lookup name or the name of the current table
        if (currentTable != null && lookupName != null) {
            if (StringUtil.equalsIgnoreCase(lookupName, currentTable.getLookupName()) ||
                StringUtil.equalsIgnoreCase(lookupName, currentTable.getName())) {
                targetTable = currentTable;
            }
        } else {
            targetTable = currentTable;
        }

        return targetTable;
    }

    public TableRef findTableByAlias(String tableAlias) {
        TableRef currentTable = getTable();
        return currentTable != null && StringUtil.equalsIgnoreCase(tableAlias, currentTable.getAlias()) ? currentTable : null;
    }

    public boolean needsJoinIndexes() {
        return false;
    }

    // Return the list of order by expressions of this node.
    public ExpressionList<ColumnExpression> getOrderBy() {
        return orderBy;
    }

    // Set the list of order by expressions of this node
    public void setOrderBy(ExpressionList<ColumnExpression> newOrder) {
        orderBy = newOrder;
    }

    public int getIndex() {
        return index;
    }

    public String getDisplayName() {
        // If the node does not have an alias, use the name of the table's parent
        // if it has one (and return an empty string otherwise)
        if (StringUtil.isNullOrEmpty(alias)) {
            if (getTable() != null) {
                TableRef collection = getTable().getParent();
                return (collection != null) && (collection.getName() != null) ? collection.getName() : "";
            } else {
                return "";
            }
        }

        return alias;
    }

    public void setTable(TableRef newTable) {
        table = newTable;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // Return true if this node represents a simple SELECT
    public boolean isSimple() {
        return false;
    }

    // Return true if this node represents an aggregate SELECT
    public boolean isAggregate() {
        return false;
    }

    // Clone this statement
    @Override
    public abstract Object clone();

    // Make a copy of the field values of this class
    protected void copyFrom(ParsedStatement src) {
        owner = src.owner;
        names = (src.names == null) ? null : (ExpressionList<String>) src.names.clone();
        alias = src.alias;
        table = src.table;

        constraints = src.constraints;

        if (src.orderBy == null) {
            orderBy = null;
        } else {
            orderBy = new ExpressionList<ColumnExpression>();
            for (ColumnExpression e : src.orderBy) {
                orderBy.add(e);
            }
        }
    }

    // Return the SQL query statement of this node.
    @Override
    public String toString() {
        try {
            QueryOptions pureQuery = QueryOptions.getDefault();
            pureQuery.build(this);
            return pureQuery.getQuery();
        } catch (Exception ex) {
            return StringUtil.stackTraceOf(ex);
        }
    }
}
