package JalvaNix;

public class TableDef {
}
