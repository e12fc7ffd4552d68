package JalvaNix;

public class QueryWrapper extends ParsedStatement {
    private ParsedStatement inner;

    public QueryWrapper(ParseContext owner, ParsedStatement inner) {
        super(owner);
        this.inner = inner;
    }

    public ParsedStatement getInner() {
        return inner;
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
