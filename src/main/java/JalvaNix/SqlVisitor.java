package JalvaNix;

public interface SqlVisitor {
    void visit(TableRef table) throws PrefixedException;

    void visit(ParsedStatement node) throws PrefixedException;

    void visit(SelectColumn column) throws PrefixedException;

    void visit(SqlCondition condition) throws PrefixedException;

    void visit(SqlItem item) throws PrefixedException;
}
