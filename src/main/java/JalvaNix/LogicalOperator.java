package JalvaNix;

public enum LogicalOperator {
    And, Or
}
