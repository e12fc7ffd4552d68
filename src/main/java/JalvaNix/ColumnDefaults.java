package JalvaNix;

public class ColumnDefaults {
    public final int dataType;
    public final int size;
    public final int scale;

    public ColumnDefaults(int dataType, int size, int scale) {
        this.dataType = dataType;
        this.size = size;
        this.scale = scale;
    }
}
