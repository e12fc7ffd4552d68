package JalvaNix;

public class ExpressionUtils {
    private ExpressionUtils() {
    }

    public static boolean isParameter(Expression expression) {
        return expression != null && expression.isParameter();
    }
}
