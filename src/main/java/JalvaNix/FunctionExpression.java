package JalvaNix;

public interface FunctionExpression {
    boolean isNamed(String name);

    boolean isAggregate();

    Value getResultType();
}
