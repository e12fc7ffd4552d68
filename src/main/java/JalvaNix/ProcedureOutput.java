package JalvaNix;

public class ProcedureOutput {
}
