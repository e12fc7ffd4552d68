package JalvaNix;

public class QueryUtil {
    private QueryUtil() {
    }

    // A select list of aggregates only yields one row
    public static boolean isSingleRow(ExpressionList<SelectColumn> selection) {
        for (SelectColumn column : selection) {
            if (!QueryRewriter.containsAggregate(column, false)) {
                return false;
            }
        }
        return selection.size() > 0;
    }
}
