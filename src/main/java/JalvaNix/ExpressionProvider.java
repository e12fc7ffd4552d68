package JalvaNix;

public interface ExpressionProvider {
    Expression getExpression();

    boolean isSystemName(String name);

    boolean hasBackingSource();

    Value getDataType();
}
