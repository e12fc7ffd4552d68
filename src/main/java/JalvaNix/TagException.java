package JalvaNix;

public class TagException extends PrefixedException {
    private PathNode node;

    public TagException(String tag, String msg, PathNode node) {
        super(tag, msg);
        this.node = node;
    }

    public PathNode getNode() {
        return node;
    }
}
