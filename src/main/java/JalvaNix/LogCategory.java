package JalvaNix;

public enum LogCategory {
    PROTOCOL, CONNECTION, EXECUTION, TRANSLATION, METADATA_CACHE, METADATA_WARNING, DIALECT;

    public LogCategory forSource(String source) {
        return this;
    }
}
