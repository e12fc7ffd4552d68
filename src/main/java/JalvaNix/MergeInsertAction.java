package JalvaNix;

public class MergeInsertAction extends MergeBase {
    private final ExpressionList<SelectColumn> values;

    public MergeInsertAction(ExpressionList<SelectColumn> values) {
        super(MergeAction.MERGE_INSERT);
        this.values = values;
    }

    public ExpressionList<SelectColumn> getValues() {
        return values;
    }
}
