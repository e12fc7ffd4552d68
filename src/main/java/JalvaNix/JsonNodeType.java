package JalvaNix;

public enum JsonNodeType {
    ARRAY, OBJECT, VALUE, NONE
}
