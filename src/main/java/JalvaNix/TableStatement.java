package JalvaNix;

public class TableStatement extends ParsedStatement {
    public TableStatement(ParseContext owner) {
        super(owner);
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
