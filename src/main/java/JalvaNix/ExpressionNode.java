package JalvaNix;

public interface ExpressionNode {
    ConstantValue getResultType();
}
