package JalvaNix;

public enum ComparisonOperator {
    EQUAL, NOT_EQUAL, BIGGER, SMALLER, IN, NOT_IN, IS, IS_NOT, FALSE
}
