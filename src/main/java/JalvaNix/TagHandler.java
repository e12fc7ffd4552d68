package JalvaNix;

public abstract class TagHandler implements StatementVisitor {
    protected PathNode path;
    protected ValueExpression filter;
    protected ValueExpression attribute;
    protected String action;
    protected ValueExpression item;
    protected String defaultCheck;

    public abstract String getTagName();

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
