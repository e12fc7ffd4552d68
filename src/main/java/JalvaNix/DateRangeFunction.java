package JalvaNix;

public abstract class DateRangeFunction {
    protected final ParseContext context;

    protected DateRangeFunction(ParseContext context) {
        this.context = context;
    }

    public abstract String getName();

    public abstract ColumnExpression getLowerBound();

    public abstract ColumnExpression getUpperBound();
}
