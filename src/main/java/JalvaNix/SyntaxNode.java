package JalvaNix;

public interface SyntaxNode {
    Object clone();
}
