package JalvaNix;

public enum ValueType {
    NULL, STRING, NUMBER, BOOLEAN, DATETIME
}
