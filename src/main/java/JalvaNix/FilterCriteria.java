package JalvaNix;

/** The WHERE condition of a query of a system table, from which the table reads the values it filters on. */
public class FilterCriteria {
    private final SqlCondition condition;

    public FilterCriteria(SqlCondition condition) {
        this.condition = condition;
    }

    /** The comparison of the column with a literal in the condition's top AND chain, or null. */
    public BinaryComparison find(String columnName, ComparisonOperator operator) {
        return find(condition, columnName, operator);
    }

    private static BinaryComparison find(Expression node, String columnName, ComparisonOperator operator) {
        if (node instanceof CompoundCondition && ((CompoundCondition) node).getOperator() == LogicalOperator.And) {
            BinaryComparison found = find(((CompoundCondition) node).getLeft(), columnName, operator);
            return found != null ? found : find(((CompoundCondition) node).getRight(), columnName, operator);
        }
        if (node instanceof BinaryComparison) {
            BinaryComparison comparison = (BinaryComparison) node;
            if (comparison.getOperator() == operator && comparison.getLeft() instanceof Identifier
                    && ((Identifier) comparison.getLeft()).getName().equalsIgnoreCase(columnName)
                    && comparison.getRight() instanceof ColumnExpression
                    && !comparison.getRight().isParameter()) {
                return comparison;
            }
        }
        return null;
    }

    /** The literal value the column is compared with, or null. */
    public String getValue(String columnName, ComparisonOperator operator) {
        BinaryComparison comparison = find(columnName, operator);
        return comparison == null ? null : ((ColumnExpression) comparison.getRight()).getStringValue();
    }
}
