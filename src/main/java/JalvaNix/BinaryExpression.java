/*
 * Represents a two-operand expression node and computes its value. getValue first checks
 * isEvaluable, which needs both child expressions present and evaluable, then hands the children's
 * values to the static evaluate. evaluate either joins the operands as text or parses both as
 * doubles and applies the arithmetic operator. A null operand yields a null Value rather than an
 * error.
 */
package JalvaNix;

public final class BinaryExpression extends Expression {
    private final BinaryOperator operator;
    private final Expression left;
    private final Expression right;

    public BinaryExpression(final BinaryOperator operator, final Expression left, final Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public BinaryOperator getOperator() {
        return operator;
    }

    @Override
    protected void attach(final Expression expression) {}

    /**
     * Maps the operator to its textual symbol; any operator not listed here gives null.
     */
    public java.lang.String operatorSymbol() {
        if (BinaryOperator.PLUS == operator) {
            return "+";
        } else if (BinaryOperator.MINUS == operator) {
            return "-";
        } else if (BinaryOperator.MULTIPLY == operator) {
            return "*";
        } else if (BinaryOperator.DIVIDE == operator) {
            return "/";
        } else if (BinaryOperator.MODULUS == operator) {
            return "%";
        } else if (BinaryOperator.CONCAT == operator) {
            return "||";
        } else if (BinaryOperator.BitwiseAND == operator) {
            return "&";
        }
        return null;
    }

    @Override
    public boolean isEvaluable() {
        // A missing child makes the node non-evaluable, so getValue returns a null Value instead
        // of reading a null child.
        if (left == null || right == null) {
            return false;
        }
        return left.isEvaluable() && right.isEvaluable();
    }

        public static Value evaluate(final BinaryOperator operator, final Value leftValue,
                final Value rightValue) {
        // Null checks run before any operator check, so even an unsupported operator returns a
        // null Value when either side is null or NULL-typed.
        if (leftValue == null || ValueType.NULL == leftValue.getType()) {
            return Value.nullValue();
        }
        if (rightValue == null || ValueType.NULL == rightValue.getType()) {
            return Value.nullValue();
        }
        final String str1 = leftValue.asString(null);
        final String str = rightValue.asString(null);

        // Text joining applies to CONCAT always and to PLUS only when both operands are
        // STRING-typed: STRING "1" PLUS STRING "2" gives "12", while STRING "3" PLUS a numeric 4
        // falls through to arithmetic and gives 7.0.
        if (BinaryOperator.CONCAT == operator) {
            return new Value(ValueType.STRING, str1 + str);
        } else if (BinaryOperator.PLUS == operator && leftValue.getType() == ValueType.STRING
                && rightValue.getType() == ValueType.STRING) {
            return new Value(ValueType.STRING, str1 + str);
        } else {
            double double1 = 0;
            try {
                // Operands are parsed from their trimmed text, so " 5 " parses as 5.0; text that
                // does not parse raises a RuntimeException naming that text.
                double1 = Double.parseDouble(str1.trim());
            } catch (final java.lang.Exception ex) {
                throw new RuntimeException(Messages.format(Messages.localize("Invalid numeric value '{0}'."), str1));
            }

            double double2 = 0;
            try {
                double2 = Double.parseDouble(str.trim());
            } catch (final java.lang.Exception ex) {
                throw new RuntimeException(Messages.format(Messages.localize("Invalid numeric value '{0}'."), str));
            }

            double opResult = 0;

            if (BinaryOperator.PLUS == operator) {
                opResult = double1 + double2;
            } else if (BinaryOperator.MINUS == operator) {
                opResult = double1 - double2;
            } else if (BinaryOperator.MODULUS == operator) {
                opResult = double1 % double2;
            } else if (BinaryOperator.MULTIPLY == operator) {
                opResult = double1 * double2;
            } else if (BinaryOperator.DIVIDE == operator) {
                // Only DIVIDE rejects a zero divisor, and the test is on the parsed double, so
                // "0.0" is rejected as well.
                if (double2 == 0) {
                    throw new RuntimeException(Messages.localize("Divide by zero."));
                }
                opResult = double1 / double2;
            } else if (BinaryOperator.BitwiseAND == operator) {
                // Both operands are truncated to long before the AND and the result is widened
                // back: 6.9 AND 3.2 becomes 6 & 3 = 2, stored as 2.0.
                opResult = (long) double1 & (long) double2;
            } else {
                throw new RuntimeException(Messages.format(Messages.localize("Cannot evaluate operator {0}."), operator));
            }

            // Every arithmetic result, whole numbers included, comes back as a DOUBLE Value.
            return new Value(java.sql.Types.DOUBLE, Double.valueOf(opResult),
                    null);
        }
    }

    @Override
    public Value getValue() {
        if (isEvaluable()) {
            return evaluate(operator, left.getValue(), right.getValue());
        }
        return Value.nullValue();
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public java.lang.Object clone() {
        return new BinaryExpression(operator, left, right);
    }
}
