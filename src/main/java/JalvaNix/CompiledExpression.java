package JalvaNix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Stack;
import java.util.Vector;

/**
 * An arithmetic expression, compiled once and evaluated with positional arguments: numbers, {0}, {1}, ... for the
 * arguments, + - * / %, unary minus and parentheses. The result is decimal text.
 */
public class CompiledExpression {
    private String expression;
    private int pos;
    // the expression in postfix order: numbers, {n}, operators and "neg"
    private Vector<String> program = new Vector<String>();

    private CompiledExpression(String expression) {
        this.expression = expression;
    }

    public static CompiledExpression compile(String expression) throws ExpressionException {
        CompiledExpression compiled = new CompiledExpression(expression);
        compiled.parseSum();
        if (compiled.next() != 0) {
            throw compiled.syntaxError();
        }
        return compiled;
    }

    public String evaluate(String[] args) throws ExpressionException {
        Stack<BigDecimal> stack = new Stack<BigDecimal>();
        for (String token : program) {
            if (token.startsWith("{")) {
                int n = Integer.parseInt(token.substring(1, token.length() - 1));
                if (n >= args.length) {
                    throw new ExpressionException("The argument " + token + " of " + expression + " is missing.");
                }
                try {
                    stack.push(new BigDecimal(args[n].trim()));
                } catch (RuntimeException e) {
                    throw new ExpressionException("The argument " + token + " is not a number: " + args[n] + ".");
                }
            } else if (token.equals("neg")) {
                stack.push(stack.pop().negate());
            } else if ("+-*/%".indexOf(token.charAt(0)) >= 0 && token.length() == 1) {
                BigDecimal b = stack.pop();
                BigDecimal a = stack.pop();
                if ((token.equals("/") || token.equals("%")) && b.signum() == 0) {
                    throw new ExpressionException("Division by zero in " + expression + ".");
                }
                stack.push(token.equals("+") ? a.add(b) : token.equals("-") ? a.subtract(b)
                        : token.equals("*") ? a.multiply(b) : token.equals("/") ? a.divide(b, MathContext.DECIMAL64)
                        : a.remainder(b));
            } else {
                stack.push(new BigDecimal(token));
            }
        }
        return stack.pop().stripTrailingZeros().toPlainString();
    }

    private char next() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
        return pos < expression.length() ? expression.charAt(pos) : 0;
    }

    private ExpressionException syntaxError() {
        return new ExpressionException("Syntax error at position " + (pos + 1) + " of " + expression + ".");
    }

    private void parseSum() throws ExpressionException {
        parseProduct();
        for (char c = next(); c == '+' || c == '-'; c = next()) {
            pos++;
            parseProduct();
            program.add(String.valueOf(c));
        }
    }

    private void parseProduct() throws ExpressionException {
        parseUnary();
        for (char c = next(); c == '*' || c == '/' || c == '%'; c = next()) {
            pos++;
            parseUnary();
            program.add(String.valueOf(c));
        }
    }

    private void parseUnary() throws ExpressionException {
        char c = next();
        if (c == '-') {
            pos++;
            parseUnary();
            program.add("neg");
        } else if (c == '(') {
            pos++;
            parseSum();
            if (next() != ')') {
                throw syntaxError();
            }
            pos++;
        } else {
            int start = pos;
            if (c == '{') {
                pos = expression.indexOf('}', pos) + 1;
                if (pos == 0 || !StringUtil.isNumeric(expression.substring(start + 1, pos - 1))) {
                    pos = start;
                    throw syntaxError();
                }
            } else {
                while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    new BigDecimal(expression.substring(start, pos));
                } catch (NumberFormatException e) {
                    pos = start;
                    throw syntaxError();
                }
            }
            program.add(expression.substring(start, pos));
        }
    }
}
