package JalvaNix;

public interface FunctionRewriter {
    Expression rewrite(SelectColumn expression) throws Exception;

    boolean matches(SelectColumn expression);
}
