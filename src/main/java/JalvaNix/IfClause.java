package JalvaNix;

public class IfClause {
}
