package JalvaNix;

public enum JoinType {
    NONE, COMMA, NATURAL, CROSS, INNER, LEFT, RIGHT, FULL
}
