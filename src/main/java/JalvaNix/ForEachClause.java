package JalvaNix;

public class ForEachClause {
}
