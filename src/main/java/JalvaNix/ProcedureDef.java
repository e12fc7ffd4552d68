package JalvaNix;

public class ProcedureDef {
}
