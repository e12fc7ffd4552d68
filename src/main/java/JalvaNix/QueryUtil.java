package JalvaNix;

public class QueryUtil {
    private QueryUtil() {
    }

    public static boolean isSingleRow(ExpressionList<SelectColumn> selection) {
        throw new UnsupportedOperationException();
    }
}
