package JalvaNix;

public final class CloneableRecord implements Copyable {
    private RecordHeader header;
    private Literal[] items;

    public CloneableRecord(RecordHeader rh, Literal[] items) {
        this.header = rh;
        this.items = items;
    }

    public RecordHeader getHeader() {
        return this.header;
    }

    public Literal[] getItems() {
        return this.items;
    }

    @Override
    public Object clone() {
        Literal[] newViews = new Literal[this.items.length];
        for (int i = 0; i < newViews.length; i++) {
            newViews[i] = (Literal) this.items[i].clone();
        }
        return new CloneableRecord(this.header, newViews);
    }
}
