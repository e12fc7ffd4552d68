/*
 * Checked exception that carries a source tag beside its message, plus a separate full message and
 * a loggable flag. The first two constructors build the full message as source, " -- ", then
 * message, treating a null source as empty, so (null, "x") gives " -- x". The third constructor
 * takes the full message as given, and setFullMessage can replace it later. toString gives
 * "[source] message", or just the message when the source is null or empty.
 */
package JalvaNix;

public class PrefixedException extends java.lang.Exception {
    private String source;
    private String fullMessage;

    public PrefixedException(String source, String message) {
        super(message);
        this.source = source;
        fullMessage = (source == null ? "" : source) + " -- " + message;
    }

    public PrefixedException(String source, String message, Throwable throwable) {
        super(message, throwable);
        this.source = source;
        fullMessage = (source == null ? "" : source) + " -- " + message;
    }

    public PrefixedException(String source, String message, String fullMessage) {
        super(message);
        this.source = source;
        this.fullMessage = fullMessage;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String fullMessage) {
        this.fullMessage = fullMessage;
    }

    public String getSource() {
        return source;
    }

    /**
     * Defaults to true; setLoggable returns this, so it can be chained onto a new exception.
     */
    private boolean loggable = true;

    public PrefixedException setLoggable(boolean loggable) {
        this.loggable = loggable;
        return this;
    }

    public boolean isLoggable() {
        return loggable;
    }

    @Override
    public String toString() {
        if (source != null && !source.equals("")) {
            return "[" + source + "] " + getMessage();
        } else {
            return getMessage();
        }
    }
}
