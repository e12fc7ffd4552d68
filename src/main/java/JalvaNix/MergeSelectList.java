package JalvaNix;

/**
 * The column list of a merge update
 *
 * @see MergeBase
 */
public class MergeSelectList extends MergeBase {
    private ExpressionList<SelectColumn> columns;

    public MergeSelectList(ExpressionList<SelectColumn> columns) {
        // A column list always stands for the update action of a merge.
        super(MergeAction.MERGE_UPDATE);

        this.columns = columns;
    }

    public ExpressionList<SelectColumn> getColumns() {
        return columns;
    }
}
