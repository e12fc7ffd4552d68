package JalvaNix;

public class ChooseClause {
}
