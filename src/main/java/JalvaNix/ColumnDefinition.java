package JalvaNix;

public class ColumnDefinition {
    public String name;
    public String typeName;
    public String defaultValue;
    public String value;
    public String typeCode;
    public String typeArg;
    public boolean primaryKey;
    public boolean unique;
    public boolean nullable;
}
