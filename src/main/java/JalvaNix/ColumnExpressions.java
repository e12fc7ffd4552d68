package JalvaNix;

public class ColumnExpressions {
    public static Identifier fromColumn(Argument column) {
        throw new UnsupportedOperationException();
    }
}
