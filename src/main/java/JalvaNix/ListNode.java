package JalvaNix;

public abstract class ListNode {
    private ListNode parent;
    private ListNode next;
    private ListNode previous;

    public abstract int getSize();

    public abstract ListNode getHead();

    public abstract ListNode getTail();

    public abstract int getDepth();

    public abstract void appendTail(ListNode node);

    public abstract void insertAt(ListNode node, int position);

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    public Segment getOwner() {
        throw new UnsupportedOperationException();
    }

    public boolean isRoot(String name) {
        throw new UnsupportedOperationException();
    }

    public void setParent(ListNode parent) {
        this.parent = parent;
    }

    public ListNode getNext() {
        return next;
    }

    public void setNext(ListNode next) {
        this.next = next;
    }

    public void setPrevious(ListNode previous) {
        this.previous = previous;
    }

    public ListNode getPrevious() {
        return previous;
    }
}
