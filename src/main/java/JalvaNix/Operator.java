package JalvaNix;

public class Operator {
    private Operator next;

    public void initialize(QueryModel model, int depth, Object parent) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void configure(int limit, int offset, int pageSize, int fetchMode) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setNext(Operator next) {
        this.next = next;
    }
}
