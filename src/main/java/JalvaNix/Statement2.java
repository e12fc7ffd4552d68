package JalvaNix;

public interface Statement2 extends SyntaxNode {
}
