package JalvaNix;

public class ColumnExpression extends Expression {
    private String name;
    private final Value value;

    public ColumnExpression(String name) {
        this(name, null);
    }

    public ColumnExpression(String name, Value value) {
        this.name = name;
        this.value = value;
    }

    public ColumnExpression(ValueType type, String text) {
        this(null, new Value(type, text));
    }

    public ColumnExpression(Value value) {
        this(null, value);
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    public ColumnExpression withName(String newName) {
        return new ColumnExpression(newName, value);
    }

    public String getStringValue() {
        return value == null ? null : value.asString(null);
    }

    @Override
    public Value getValue() {
        return value;
    }

    @Override
    public boolean isEvaluable() {
        return value != null;
    }

    @Override
    public boolean isParameter() {
        return name != null;
    }
}
