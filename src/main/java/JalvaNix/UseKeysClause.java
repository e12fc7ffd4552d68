package JalvaNix;

import java.util.Hashtable;

public class UseKeysClause {
    private SchemaCache metadata;
    private Hashtable<String, TableSchema> tableSchemas;
    private Expression expression;
    private boolean keyCandidate;
    private String[] keys;
    private int segmentCount;
    private KeyFilter keyFilter;

    public UseKeysClause(SchemaCache metadata, Hashtable<String, TableSchema> tableSchemas) {
        this.metadata = metadata;
        this.tableSchemas = tableSchemas;
    }

    // Takes the document keys the condition pins (Document.Id = 'k', IN, AND, OR) for the statement's table
    public void bind(ParsedStatement node, Expression condition) throws Exception {
        keyFilter = filterOf(node, condition);
        expression = keyFilter.expression;
        keyCandidate = keyFilter.bounded && keyFilter.getKeys().length > 0;
        keys = keyCandidate ? keyFilter.getKeys() : null;
        segmentCount = keyFilter.bound;
    }

    private KeyFilter filterOf(ParsedStatement node, Expression condition) throws Exception {
        if (condition instanceof CompoundCondition) {
            CompoundCondition compound = (CompoundCondition) condition;
            KeyFilter filter = filterOf(node, compound.getLeft());
            if (compound.getOperator() == LogicalOperator.And) {
                filter.and(filterOf(node, compound.getRight()), compound);
            } else {
                filter.or(filterOf(node, compound.getRight()), compound);
            }
            return filter;
        }
        if (condition instanceof BinaryComparison) {
            BinaryComparison comparison = (BinaryComparison) condition;
            ComparisonOperator op = comparison.getOperator();
            Expression[] values = null;
            if (op == ComparisonOperator.EQUAL && isKeyColumn(node, comparison.getRight())) {
                values = new Expression[] { comparison.getLeft() };
            } else if (op == ComparisonOperator.EQUAL && isKeyColumn(node, comparison.getLeft())) {
                values = new Expression[] { comparison.getRight() };
            } else if (op == ComparisonOperator.IN && isKeyColumn(node, comparison.getLeft())) {
                values = ((ExpressionArray) comparison.getRight()).getItems();
            }
            if (values != null && allLiterals(values)) {
                KeyFilter filter = KeyFilter.ofBound(metadata.getArrayDepth(node.getTable().getName()));
                for (Expression value : values) {
                    filter.addKey(value.getValue().asString(""));
                }
                return filter;
            }
        }
        return KeyFilter.ofExpression(condition);
    }

    private boolean isKeyColumn(ParsedStatement node, Expression expr) throws PrefixedException {
        if (!(expr instanceof Identifier) || node.getTable() == null) {
            return false;
        }
        TableSchema schema = tableSchemas.get(node.getTable().getName().toLowerCase());
        String name = ((Identifier) expr).getName();
        return schema != null && schema.hasColumn(name) && BaseProcedure.isKeyField(schema.getColumn(name));
    }

    private static boolean allLiterals(Expression[] values) {
        for (Expression value : values) {
            if (!(value instanceof ColumnExpression) || !value.hasValue() || value.getValue().getType() == ValueType.NULL) {
                return false;
            }
        }
        return true;
    }

    public Expression getExpression() {
        return expression;
    }

    public boolean isKeyCandidate() {
        return keyCandidate;
    }

    public String[] getKeys() {
        return keys;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public KeyFilter getKeyFilter() {
        return keyFilter;
    }
}
