package JalvaNix;

public class DeleteStatement extends QueryNode2 {
    private QueryNode selectSource;

    public DeleteStatement(ParseContext owner) {
        super(owner);
    }

    public QueryNode getSelectSource() {
        return selectSource;
    }

    public AbstractConnectionHandler getFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }
}
