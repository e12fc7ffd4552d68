package JalvaNix;

public abstract class Expression implements SyntaxNode, Cloneable {

    protected void attach(Expression child) {
    }

    protected void handleChild(Expression child) {
    }

    public boolean isEvaluable() {
        return false;
    }

    public Value getValue() {
        return null;
    }

    public boolean hasValue() {
        return getValue() != null;
    }

    public boolean isParameter() {
        return false;
    }

    public boolean isAggregate() {
        return false;
    }

    public Value getResultType() {
        return null;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
