package JalvaNix;

public class ValueChecks {

    // True unless the expression is a literal with a value
    public static boolean isDerivedMetadata(Expression expr) {
        return !(expr instanceof ColumnExpression) || !expr.hasValue();
    }
}
