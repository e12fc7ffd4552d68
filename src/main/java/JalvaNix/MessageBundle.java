package JalvaNix;

public enum MessageBundle {
    DROP_BACKUP_TABLE;

    // The log category of the message, for the given source
    public LogCategory format(String source) {
        return LogCategory.EXECUTION.forSource(source);
    }
}
