package JalvaNix;

public enum ParseMode {
    UNPARSED
}
