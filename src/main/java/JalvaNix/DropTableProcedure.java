package JalvaNix;

public class DropTableProcedure {
}
