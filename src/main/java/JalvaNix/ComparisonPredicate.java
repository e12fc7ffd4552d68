package JalvaNix;

public class ComparisonPredicate extends Predicate {
    private final Expression left;
    private final Expression right;
    private final boolean negated;
    private final ComparisonOperator comparison;

    public ComparisonPredicate(Expression left, Expression right, boolean negated, ComparisonOperator comparison) {
        this.left = left;
        this.right = right;
        this.negated = negated;
        this.comparison = comparison;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public boolean isNegated() {
        return negated;
    }

    public ComparisonOperator getComparison() {
        return comparison;
    }
}
