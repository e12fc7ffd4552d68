/*
 * Represents a function call in a select list as a SelectColumn with a name, an alias, an argument
 * list and an optional SchemaBundle. When no alias is given, the constructors derive one with
 * buildDefaultAlias. It joins the name, with dots turned to underscores, to a text form of each
 * argument built by the recursive describeOperand, and escapeIdentifier encodes non-alphanumeric
 * characters in column names. Name matching ignores case, and the schema is whatever precedes the
 * last dot of the name.
 */
package JalvaNix;

import java.util.Iterator;

public class FunctionCall
        extends SelectColumn
        implements FunctionExpression {
    private final ExpressionList<Expression> arguments;
    private final SchemaBundle options;
    /**
     * Function names, compared ignoring case, for which ColumnExpression arguments still add to
     * the default alias; filled by the static block.
     */
    private static String[] specialNames;

    public FunctionCall(String s, ExpressionList<Expression> argumentList) {
        // Derives the alias from the name and arguments and passes false as the flag, the value
        // clone later reads back through isAliased().
        this(s, buildDefaultAlias(s, argumentList), argumentList, false, null);
    }

    public FunctionCall(String s, ExpressionList<Expression> argumentList, SchemaBundle optionBundle) {
        this(s, buildDefaultAlias(s, argumentList), argumentList, false, optionBundle);
    }

    /**
     * Uses the caller's alias s1 and sets the flag to true.
     */
    public FunctionCall(String s, String s1, ExpressionList<Expression> argumentList) {
        this(s, s1, argumentList, true, null);
    }

    public FunctionCall(String s, String s1, ExpressionList<Expression> argumentList, SchemaBundle optionBundle) {
        this(s, s1, argumentList, true, optionBundle);
    }

    /**
     * Every other constructor delegates here; the argument list and option bundle are stored as
     * given, not copied, and the bundle may be null.
     */
    public FunctionCall(String s, String s1, ExpressionList<Expression> argumentList, boolean flag, SchemaBundle optionBundle) {
        super(s, s1, flag);
        arguments = argumentList;
        options = optionBundle;
    }

    @Override
    public boolean isNamed(String s) {
        // A null or empty name never matches; otherwise case is ignored, so "SUM" matches a call
        // named "sum".
        if (!StringUtil.isNullOrEmpty(s))
            return s.equalsIgnoreCase(getName());
        else
            return false;
    }

    public ExpressionList<Expression> getArguments() {
        return arguments;
    }

    public SchemaBundle getOptions() {
        return options;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public Value getResultType() {
        return null;
    }

    @Override
    public Object clone() {
        // The clone shares this call's argument list and option bundle objects, and copyFrom(this)
        // is then applied to the new instance.
        FunctionCall functioncall = new FunctionCall(getName(), getAlias(), getArguments(), isAliased(), options);
        functioncall.copyFrom(this);
        return functioncall;
    }

    public String getSchemaName() {
        // Everything before the last dot: "db.dbo.f" gives "db.dbo", while "f" or a null or empty
        // name gives null.
        String s = getName();
        if (!StringUtil.isNullOrEmpty(s)) {
            int i = s.lastIndexOf(".");
            if (i > -1)
                return s.substring(0, i);
        }
        return null;
    }

    public boolean isFunctionName() {
        // A case-sensitive test for "fn " including the trailing space, so "FN x" and "fnx" do not
        // match.
        return getName().startsWith("fn ");
    }

    /**
     * Example: name "sys.upper" with an included SelectColumn argument col of table t yields
     * "sys_upper_t_col". A null name returns an empty string before the arguments are read;
     * otherwise argumentList must be non-null. Operands whose description is null or empty add
     * nothing, not even the underscore.
     */
    private static String buildDefaultAlias(String s, ExpressionList<Expression> argumentList) {
        StringBuffer buffer = new StringBuffer();
        if (s == null)
            return buffer.toString();
        buffer.append(StringUtil.replace(s, ".", "_"));
        Iterator<Expression> iterator = argumentList.iterator();
        while (iterator.hasNext()) {
            Expression expression = iterator.next();
            boolean include = true;
            if (expression instanceof ColumnExpression) {
                // path arguments only count toward the name for these functions
                include = false;
                for (String strSpecial : specialNames) {
                    if (StringUtil.equalsIgnoreCase(strSpecial, s)) {
                        include = true;
                        break;
                    }
                }
            }
            if (include) {
                String operand = describeOperand(expression);
                if (operand != null && operand.length() > 0)
                    buffer.append("_").append(operand);
            }
        }
        return buffer.toString();
    }

    private static String describeOperand(Expression expression) {
        // FunctionCall is tested before SelectColumn because it is a subclass; in the other order,
        // nested calls would be described by table and name instead of by their own alias.
        if (expression instanceof FunctionCall) {
            return ((FunctionCall) expression).getAlias();

        } else if (expression instanceof SelectColumn) {
            String tableAlias = null;
            // The table name goes through buildDefaultAlias with an empty list, which only swaps
            // dots for underscores, so table s.t and column c give "s_t_c".
            if (((SelectColumn) expression).getTable() != null) {
                tableAlias = buildDefaultAlias(((SelectColumn) expression).getTable().getName(), new ExpressionList<Expression>());
            }
            if (tableAlias == null || tableAlias.length() <= 0)
                return escapeIdentifier(((SelectColumn) expression).getName());
            return tableAlias + "_" + escapeIdentifier(((SelectColumn) expression).getName());

        } else if (expression instanceof BinaryExpression) {
            Expression left = ((BinaryExpression) expression).getLeft();
            Expression right = ((BinaryExpression) expression).getRight();
            StringBuilder buffer = new StringBuilder();
            buffer.append(describeOperand(left)).append("_").append(describeOperand(right));
            return buffer.toString();

        } else if (expression instanceof BinaryComparison) {
            Expression left = ((BinaryComparison) expression).getLeft();
            Expression right = ((BinaryComparison) expression).getRight();
            StringBuilder buffer = new StringBuilder();
            buffer.append(describeOperand(left)).append("_").append(((BinaryComparison) expression).getOperator()).append("_").append(describeOperand(right));
            return buffer.toString();

        } else if (expression instanceof OperatorExpression) {
            Expression left = ((OperatorExpression) expression).getLeftOperand();
            Expression right = ((OperatorExpression) expression).getRightOperand();
            StringBuilder buffer = new StringBuilder();
            buffer.append(describeOperand(left)).append("_").append(((OperatorExpression) expression).getOperator()).append("_").append(describeOperand(right));
            return buffer.toString();

        } else if (expression instanceof ColumnExpression &&
                expression.isAggregate()) {
            return expression.getResultType().format((String) Value.getDefault().getValue());
        }
        return "";
    }

    private static String escapeIdentifier(String s) {
        // Builds the result one character at a time: alphanumerics are copied, and other
        // characters are swapped for StringUtil.encodeCharCode only while StringUtil.isBlank
        // reports the text built so far as not blank; otherwise they are copied unchanged.
        String s1 = "";
        for (int i = 0; i < s.length(); i++)
            if (!StringUtil.isAlphanumeric(s.charAt(i)) && !StringUtil.isBlank(s1))
                s1 = s1 + StringUtil.encodeCharCode(s.charAt(i));
            else
                s1 = s1 + s.charAt(i);

        return s1;
    }

    static {
        specialNames = (new String[]{"EXPR", "FORMAT"});
    }
}
