package JalvaNix;

public class TableDef {
    public final String name;

    public TableDef(String name) {
        this.name = name;
    }
}
