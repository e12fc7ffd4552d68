package JalvaNix;

public class TypeDefaults {
    public static final TypeDefaults DEFAULT = new TypeDefaults("VARCHAR", 2000, 0, 0);

    public final String typeName;
    public final int columnSize;
    public final int precision;
    public final int scale;

    public TypeDefaults(String typeName, int columnSize, int precision, int scale) {
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
    }
}
