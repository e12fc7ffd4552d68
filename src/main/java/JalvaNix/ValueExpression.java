package JalvaNix;

public class ValueExpression {
    private String text;
    private PathNode node;

    public ValueExpression(String text, PathNode node) throws TagException {
        this.text = text;
        this.node = node;
    }

    public String evaluate(ODataRequest request) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public boolean isDynamic() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return text;
    }
}
