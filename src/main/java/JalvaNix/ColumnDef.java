package JalvaNix;

public class ColumnDef {
    public final String name;
    public final int dataType;

    public ColumnDef(String name, int dataType) {
        this.name = name;
        this.dataType = dataType;
    }
}
