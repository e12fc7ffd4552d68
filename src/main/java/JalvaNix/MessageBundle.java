package JalvaNix;

public enum MessageBundle {
    DROP_BACKUP_TABLE;

    public LogCategory format(String source) {
        throw new UnsupportedOperationException();
    }
}
