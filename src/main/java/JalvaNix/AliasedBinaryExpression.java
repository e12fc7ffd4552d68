package JalvaNix;

public class AliasedBinaryExpression extends SelectColumn {
    private final BinaryExpression expression;

    public AliasedBinaryExpression(String alias, BinaryExpression expression) {
        super(alias, alias, alias != null);
        this.expression = expression;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }
}
