package JalvaNix;

public class ColumnOverride {
    public String columnName;
    public String dataType;
    public String precision;
    public String scale;
    public boolean nullable;
}
