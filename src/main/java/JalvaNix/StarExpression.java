package JalvaNix;

public class StarExpression extends Identifier {
    public StarExpression() {
        super("*");
    }

    public StarExpression(TableRef table) {
        super(table, "*");
    }

    @Override
    public Object clone() {
        return new StarExpression(getTable());
    }
}
