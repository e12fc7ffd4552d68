package JalvaNix;

public abstract class MergeBase {
    private final MergeAction type;

    protected MergeBase(MergeAction type) {
        this.type = type;
    }

    public MergeAction getType() {
        return type;
    }
}
