package JalvaNix;

// A node of the in-memory operator chain; scan and join operators extend it
public class Operator {
    private Operator next;
    private QueryModel model;
    private int depth;
    private int limit = -1;
    private int offset;
    private int pageSize;
    private int fetchMode;

    public void initialize(QueryModel model, int depth, Object parent) throws Exception {
        this.model = model;
        this.depth = depth;
        if (next != null) {
            next.initialize(model, depth + 1, this);
        }
    }

    public void configure(int limit, int offset, int pageSize, int fetchMode) throws Exception {
        this.limit = limit;
        this.offset = offset;
        this.pageSize = pageSize;
        this.fetchMode = fetchMode;
    }

    public void setNext(Operator next) {
        this.next = next;
    }

    public Operator getNext() {
        return next;
    }

    public QueryModel getModel() {
        return model;
    }

    public int getDepth() {
        return depth;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getFetchMode() {
        return fetchMode;
    }
}
