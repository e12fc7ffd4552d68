package JalvaNix;

public class DataTypeInfo {
    public String typeName;
    public int dataType;
    public int baseDataType;
    public int precision;
    public String createFormat;
    public String createParams;
    public String localTypeName;
    public boolean fixedPrecision;
    public boolean nullable;
    public String literalPrefix;
    public String literalSuffix;
}
