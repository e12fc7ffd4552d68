package JalvaNix;

public class QueryWrapper extends QueryNode2 {
    private QueryNode2 inner;

    public QueryWrapper(ParseContext owner, QueryNode2 inner) {
        super(owner);
        this.inner = inner;
    }

    public QueryNode2 getInner() {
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
