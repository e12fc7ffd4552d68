package JalvaNix;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Answers a SELECT of a sys_ table (sys_tables, sys_tablecolumns, sys_keycolumns, sys_primarykeys, sys_foreignkeys,
 * sys_indexes, sys_procedures, sys_procedureparameters)
 * from the connection's metadata: the table gives its rows, filtered by what the WHERE condition names, and the
 * query's columns, condition and ORDER BY are evaluated here. A UNION of such queries is answered too.
 */
class SystemTableQuery {
    private final ConnectionInfo connection;

    SystemTableQuery(ConnectionInfo connection) {
        this.connection = connection;
    }

    /** Whether the statement is a SELECT of one system table, or a UNION of such. */
    static boolean isSystemQuery(ParsedStatement node) {
        if (node instanceof CompoundNode) {
            return isSystemQuery(((CompoundNode) node).getLeft());
        }
        return node instanceof FromListStatement && node.getTable() != null && !node.getTable().isSubquery()
                && TableNames.isSystemTable(node.getTable().getName());
    }

    QueryResult execute(ParsedStatement node) throws Exception {
        if (node instanceof CompoundNode) {
            CompoundNode union = (CompoundNode) node;
            QueryResult left = execute(union.getLeft());
            QueryResult right = execute(union.getRight());
            if (union.getSetOperator() != SetOperator.UNION && union.getSetOperator() != SetOperator.UNION_ALL) {
                throw unsupported(union.getSetOperator().name());
            }
            QueryResult result = new QueryResult(left.getColumns());
            LinkedHashSet<List<Object>> seen = new LinkedHashSet<List<Object>>();
            for (QueryResult part : new QueryResult[] { left, right }) {
                for (Object[] row : part.rows) {
                    if (union.getSetOperator() == SetOperator.UNION_ALL || seen.add(Arrays.asList(row))) {
                        result.addRow(row);
                    }
                }
            }
            return result;
        }
        FromListStatement query = (FromListStatement) node;
        if (query.getJoins().size() > 0 || query.getTables().size() > 1 || query.getGroupBy().size() > 0) {
            throw unsupported("JOIN and GROUP BY");
        }
        String tableName = query.getTable().getName().toLowerCase();
        SystemTable table = tableName.equals("sys_keycolumns") ? new KeyColumnsTable()
                : tableName.equals("sys_indexes") ? new IndexTable()
                : StringUtil.contains(ProcedureTable.NAMES, tableName) ? new ProcedureTable(tableName)
                : StringUtil.contains(MetadataTable.NAMES, tableName) ? new MetadataTable(tableName) : null;
        if (table == null) {
            throw ErrorWrapper.create(ErrorCategory.METADATA, "A table could not be found with the name [{0}].",
                    query.getTable().getName());
        }
        table.initColumns();
        ResultSetContext context = new ResultSetContext() {
            public ConnectionInfo getConnection() {
                return connection;
            }

            public DateFormatter getDateFormatter() {
                return null;
            }
        };
        List<ColumnDescriptor> rows = table.fetchRows(context, new FilterCriteria(query.getWhere()), new PropertySet());

        // the columns of the result
        ArrayList<Argument> columns = new ArrayList<Argument>();
        ArrayList<Expression> values = new ArrayList<Expression>();
        for (SelectColumn column : query.getColumns()) {
            if (column instanceof StarExpression) {
                for (Argument c : table.getColumns()) {
                    columns.add(c);
                    values.add(new Identifier(c.getName()));
                }
            } else {
                Argument known = column instanceof Identifier ? find(table.getColumns(), column.getName()) : null;
                String name = column.isAliased() ? column.getAlias() : column.getName();
                columns.add(new Argument(columns.size(), null, null, table.getName(), name,
                        known == null ? Types.VARCHAR : known.getDataType(), 2000, 2000, 0, 0, true, true, false, true,
                        false, false, false, null, null, null));
                values.add(column);
            }
        }
        QueryResult result = new QueryResult(columns.toArray(new Argument[columns.size()]));
        ArrayList<Object[]> selected = new ArrayList<Object[]>();
        ArrayList<ColumnDescriptor> kept = new ArrayList<ColumnDescriptor>();
        for (ColumnDescriptor row : rows) {
            if (query.getWhere() == null || isTrue(evaluate(query.getWhere(), row))) {
                Object[] data = new Object[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = QueryResult.convert(evaluate(values.get(i), row), columns.get(i).getDataType());
                }
                selected.add(data);
                kept.add(row);
            }
        }
        ExpressionList<ColumnExpression> orderBy = query.getOrderBy();
        Integer[] order = new Integer[selected.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (orderBy != null && orderBy.size() > 0) {
            Exception[] failure = new Exception[1];
            Arrays.sort(order, (a, b) -> {
                for (ColumnExpression item : orderBy) {
                    SortItem sort = (SortItem) item;
                    try {
                        int c = compare(evaluate(sort.getExpression(), kept.get(a)),
                                evaluate(sort.getExpression(), kept.get(b)));
                        if (c != 0) {
                            return sort.isDescending() ? -c : c;
                        }
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
                return 0;
            });
            if (failure[0] != null) {
                throw failure[0];
            }
        }
        int limit = query.getLimit();
        for (int i = Math.max(0, query.getOffset()); i < order.length && (limit < 0 || result.rows.size() < limit); i++) {
            result.addRow(selected.get(order[i]));
        }
        return result;
    }

    private static Argument find(Argument[] columns, String name) {
        for (Argument c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private static PrefixedException unsupported(String what) {
        return ErrorWrapper.create(ErrorCategory.SQL, "{0} is not supported in queries of the system tables.", what);
    }

    /** The value of an expression or condition for a row: text, a number, a Boolean or null. */
    private Object evaluate(Expression e, ColumnDescriptor row) throws Exception {
        if (e instanceof FunctionCall) {
            return call((FunctionCall) e, row);
        }
        if (e instanceof Identifier) {
            return row.getValue(((Identifier) e).getName());
        }
        if (e instanceof SelectColumn && ((SelectColumn) e).getExpression() != null) {
            return evaluate(((SelectColumn) e).getExpression(), row);
        }
        if (e instanceof ColumnExpression) {
            if (e.isParameter()) {
                throw unsupported("A parameter");
            }
            Value value = ((ColumnExpression) e).getValue();
            return value == null || value.getType() == ValueType.NULL ? null
                    : value.getType() == ValueType.BOOLEAN ? (Object) Boolean.valueOf(value.matchesBoolean(true))
                    : value.getType() == ValueType.NUMBER ? new BigDecimal(value.asString("0"))
                    : value.asString(null);
        }
        if (e instanceof CompoundCondition) {
            CompoundCondition c = (CompoundCondition) e;
            boolean left = isTrue(evaluate(c.getLeft(), row));
            if (c.getOperator() == LogicalOperator.And ? !left : left) {
                return left;
            }
            return isTrue(evaluate(c.getRight(), row));
        }
        if (e instanceof ParenthesizedExpression) {
            return evaluate(((ParenthesizedExpression) e).getInner(), row);
        }
        if (e instanceof NotCondition) {
            return !isTrue(evaluate(((NotCondition) e).getOperand(), row));
        }
        if (e instanceof BinaryComparison) {
            return matches((BinaryComparison) e, row);
        }
        throw unsupported(e.getClass().getSimpleName());
    }

    private boolean matches(BinaryComparison c, ColumnDescriptor row) throws Exception {
        Object left = evaluate(c.getLeft(), row);
        switch (c.getOperator()) {
            case IS:
                return left == null;
            case IS_NOT:
                return left != null;
            case IN:
            case NOT_IN:
                boolean found = false;
                for (Expression item : ((ExpressionArray) c.getRight()).getItems()) {
                    found |= left != null && compare(left, evaluate(item, row)) == 0;
                }
                return found == (c.getOperator() == ComparisonOperator.IN);
            case LIKE:
            case NOT_LIKE:
                Object pattern = evaluate(c.getRight(), row);
                boolean like = left != null && pattern != null
                        && StringUtil.matches(left.toString(), pattern.toString().replace('%', '*').replace('_', '?'));
                return like == (c.getOperator() == ComparisonOperator.LIKE);
            default:
                Object right = evaluate(c.getRight(), row);
                if (left == null || right == null) {
                    return false;
                }
                int order = compare(left, right);
                switch (c.getOperator()) {
                    case EQUAL:
                        return order == 0;
                    case NOT_EQUAL:
                        return order != 0;
                    case BIGGER:
                        return order > 0;
                    case BIGGER_EQUAL:
                        return order >= 0;
                    case SMALLER:
                        return order < 0;
                    case SMALLER_EQUAL:
                        return order <= 0;
                    default:
                        throw unsupported(c.getOperatorText());
                }
        }
    }

    // Numbers compare as numbers, everything else as text without regard to case; null comes first
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareToIgnoreCase(b.toString());
        }
    }

    private static boolean isTrue(Object value) {
        if (value == null || value instanceof Boolean) {
            return value != null && (Boolean) value;
        }
        try {
            return new BigDecimal(value.toString()).signum() != 0;
        } catch (NumberFormatException e) {
            return value.toString().equalsIgnoreCase("true");
        }
    }

    private Object call(FunctionCall f, ColumnDescriptor row) throws Exception {
        ExpressionList<Expression> args = f.getArguments();
        ArrayList<Object> values = new ArrayList<Object>();
        if (!f.getName().equalsIgnoreCase("CASE")) {
            for (Expression arg : args) {
                values.add(evaluate(arg, row));
            }
        }
        switch (f.getName().toUpperCase()) {
            case "CONCAT":
                StringBuilder sb = new StringBuilder();
                for (Object v : values) {
                    sb.append(v == null ? "" : v.toString());
                }
                return sb.toString();
            case "REPLACE":
                return values.get(0) == null ? null
                        : values.get(0).toString().replace(values.get(1).toString(), String.valueOf(values.get(2)));
            case "UPPER":
                return values.get(0) == null ? null : values.get(0).toString().toUpperCase();
            case "LOWER":
                return values.get(0) == null ? null : values.get(0).toString().toLowerCase();
            case "CASE":
                // [operand or null, when, then, ..., else]
                Object operand = args.get(0) == null ? null : evaluate(args.get(0), row);
                int i = 1;
                for (; i + 1 < args.size(); i += 2) {
                    Object when = evaluate(args.get(i), row);
                    if (args.get(0) == null ? isTrue(when) : compare(operand, when) == 0) {
                        return evaluate(args.get(i + 1), row);
                    }
                }
                return i < args.size() ? evaluate(args.get(i), row) : null;
            default:
                throw unsupported("The function " + f.getName());
        }
    }
}
