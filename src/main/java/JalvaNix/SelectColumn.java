package JalvaNix;

public abstract class SelectColumn extends Expression {
    private String name;
    private String targetName;
    private boolean aliased;
    protected int ordinal = -1;
    protected SchemaBundle options;

    protected SelectColumn(String name, String targetName, boolean aliased) {
        this.name = name;
        this.targetName = targetName;
        this.aliased = aliased;
    }

    public String getName() {
        return name;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getAlias() {
        return targetName;
    }

    public boolean isAliased() {
        return aliased;
    }

    public String getColumnName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public SchemaBundle getOptions() {
        return options;
    }

    public TableRef getTable() {
        return null;
    }

    // The wrapped expression; for a column of an UPDATE SET list, its new value
    public Expression getExpression() {
        return getBindValue();
    }

    public Expression getBindValue() {
        return null;
    }

    public boolean isBindParameter() {
        return false;
    }

    public boolean isNullValue() {
        return false;
    }

    public boolean matchesName(String other) {
        return other != null && other.equalsIgnoreCase(name);
    }

    public boolean isDerived() {
        return true;
    }

    public Value getEmptyValue() {
        return Value.empty();
    }

    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    protected void copyFrom(SelectColumn src) {
        name = src.name;
        targetName = src.targetName;
        aliased = src.aliased;
        ordinal = src.ordinal;
        options = src.options;
    }
}
