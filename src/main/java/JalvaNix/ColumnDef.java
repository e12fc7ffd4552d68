package JalvaNix;

public class ColumnDef {
}
