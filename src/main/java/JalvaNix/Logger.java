package JalvaNix;

public interface Logger {
    Logger DEFAULT = new Logger() {
        public void log(int level, LogCategory category, String format, Object... args) {
        }

        public void logException(int level, LogCategory category, Throwable error) {
        }
    };

    void log(int level, LogCategory category, String format, Object... args);

    void logException(int level, LogCategory category, Throwable error);
}
