package JalvaNix;

public class MergeDeleteAction extends MergeBase {
    public MergeDeleteAction() {
        super(MergeAction.MERGE_DELETE);
    }
}
