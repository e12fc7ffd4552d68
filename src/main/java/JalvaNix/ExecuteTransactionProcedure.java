package JalvaNix;

public class ExecuteTransactionProcedure {
}
