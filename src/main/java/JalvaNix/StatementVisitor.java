package JalvaNix;

public interface StatementVisitor {
    void visit(ODataRequest request) throws PrefixedException;
}
