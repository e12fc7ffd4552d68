package JalvaNix;

public interface StatementSyntaxNode extends SyntaxNode {
}
