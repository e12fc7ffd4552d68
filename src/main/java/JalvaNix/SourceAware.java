package JalvaNix;

public interface SourceAware {
    Expression getExpression();

    boolean accepts(String name);

    boolean isTerminal();

    Value createDefault();
}
