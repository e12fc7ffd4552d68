package JalvaNix;

public class OperatorExpression extends Expression {
    private final Expression left;
    private final String operator;
    private final Expression right;

    public OperatorExpression(Expression left, String operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeftOperand() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getRightOperand() {
        return right;
    }
}
