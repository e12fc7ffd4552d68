package JalvaNix;

public enum JsonValueMode {
    RAW
}
