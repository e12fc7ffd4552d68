package JalvaNix;

public class ColumnMeta {
    public String name;
    public int dataType;
    public int size;
    public int scale;
    public int radix;
    public boolean nullable;
    public boolean readOnly;
}
