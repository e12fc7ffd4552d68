package JalvaNix;

public interface LogListener {

    void logMessage(int level, String message);

    void logEvent(String header, String ip, String host, String details);

    void logData(String s, String comment, String timestamp, byte[] data);

    int getLogLevel();

    void logWithLevel(int level, String message, String category);

    void writeLog(String s, byte[] data, int offset, int length);

    void appendLog(String s, byte[] data, int offset, int length);

    boolean supportsStreaming();

    default boolean isEnabled() {
        return getLogLevel() > 0;
    }
}
