/*
 * Holds a record header and an array of values; clone copies the array, cloning each value in it.
 */
package JalvaNix;

public final class CloneableRecord implements SyntaxNode {
    private RecordHeader header;
    private Value[] items;

    public CloneableRecord(RecordHeader rh, Value[] items) {
        this.header = rh;
        this.items = items;
    }

    public RecordHeader getHeader() {
        return this.header;
    }

    public Value[] getItems() {
        return this.items;
    }

    @Override
    public Object clone() {
        Value[] clonedItems = new Value[this.items.length];
        for (int i = 0; i < clonedItems.length; i++) {
            clonedItems[i] = (Value) this.items[i].clone();
        }
        // The header object is shared with the copy, while every item is a separate clone.
        return new CloneableRecord(this.header, clonedItems);
    }
}
