package JalvaNix;

public class PrefixedException extends java.lang.Exception {
    private String source;
    private String fullMessage;

    public PrefixedException(String s, String s1) {
        super(s1);
        this.source = s;
        fullMessage = (s == null ? "" : s) + " -- " + s1;
    }

    public PrefixedException(String s, String s1, Throwable throwable) {
        super(s1, throwable);
        this.source = s;
        fullMessage = (s == null ? "" : s) + " -- " + s1;
    }

    public PrefixedException(String s, String s1, String s2) {
        super(s1);
        this.source = s;
        fullMessage = s2;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public void setFullMessage(String s) {
        fullMessage = s;
    }

    public String getSource() {
        return source;
    }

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
