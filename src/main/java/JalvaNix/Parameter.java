package JalvaNix;

public class Parameter {
    private String name;
    private final int sqlType;
    private final Object value;

    public Parameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    public Parameter(String name, Object value) {
        this(name, java.sql.Types.OTHER, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        return value == null ? null : value.toString();
    }
}
