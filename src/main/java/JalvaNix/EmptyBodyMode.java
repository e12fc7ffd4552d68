package JalvaNix;

public enum EmptyBodyMode {
    EMPTY_STRING, NULL, BRACKETS
}
