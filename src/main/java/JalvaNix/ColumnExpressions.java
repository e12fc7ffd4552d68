package JalvaNix;

public class ColumnExpressions {
    public static Identifier fromColumn(Argument column) {
        return new Identifier(column.getName());
    }
}
