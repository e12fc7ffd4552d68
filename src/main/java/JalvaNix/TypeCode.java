package JalvaNix;

public enum TypeCode {
    UNKNOWN
}
