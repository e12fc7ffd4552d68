package JalvaNix;

public class BinaryComparison extends SqlCondition {
    public static final BinaryComparison TRUE = new BinaryComparison(new ColumnExpression(Value.ofTrue()),
        ComparisonOperator.IS, new ColumnExpression(Value.ofTrue()));
    public static final BinaryComparison FALSE = new BinaryComparison(new ColumnExpression(ValueType.BOOLEAN, "false"),
        ComparisonOperator.FALSE, new ColumnExpression(ValueType.BOOLEAN, "false"));

    private final Expression left;
    private final ComparisonOperator operator;
    private final String operatorText;
    private final Expression right;
    private final Expression escape;

    public BinaryComparison(Expression left, ComparisonOperator operator, Expression right) {
        this(left, operator, null, right);
    }

    public BinaryComparison(Expression left, ComparisonOperator operator, String operatorText, Expression right) {
        this(left, operator, operatorText, right, null);
    }

    // LIKE with an ESCAPE character
    public BinaryComparison(Expression left, ComparisonOperator operator, String operatorText, Expression right,
            Expression escape) {
        this.left = left;
        this.operator = operator;
        this.operatorText = operatorText;
        this.right = right;
        this.escape = escape;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public String getOperatorText() {
        return operatorText != null ? operatorText : symbolOf(operator);
    }

    // The SQL text of an operator, for comparisons built without one (QueryRewriter)
    private static String symbolOf(ComparisonOperator op) {
        switch (op) {
            case EQUAL: return "=";
            case NOT_EQUAL: return "<>";
            case BIGGER: return ">";
            case SMALLER: return "<";
            case BIGGER_EQUAL: return ">=";
            case SMALLER_EQUAL: return "<=";
            case NOT_IN: return "NOT IN";
            case IS_NOT: return "IS NOT";
            case NOT_LIKE: return "NOT LIKE";
            case NOT_BETWEEN: return "NOT BETWEEN";
            default: return String.valueOf(op);
        }
    }

    public Expression getEscape() {
        return escape;
    }

    @Override
    public boolean isEnabled(boolean isAllRows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value buildResult(boolean isAllRows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void process(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
    }
}
