package JalvaNix;

import java.util.HashMap;

public class ErrorDetails {
    private ErrorCategory category;
    private int code;
    private String message;
    private HashMap<String, String> properties = new HashMap<String, String>();

    public ErrorDetails(ErrorCategory category, String message) {
        this(category, 0, message);
    }

    public ErrorDetails(ErrorCategory category, int code, String message) {
        this.category = category;
        this.code = code;
        this.message = message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public static class ErrorDetailsBuilder {
        private ErrorCategory category;
        private int code;
        private String message;
        private HashMap<String, String> properties = new HashMap<String, String>();

        public ErrorDetailsBuilder category(ErrorCategory category) {
            this.category = category;
            return this;
        }

        public ErrorDetailsBuilder code(int code) {
            this.code = code;
            return this;
        }

        public ErrorDetailsBuilder message(String message) {
            this.message = message;
            return this;
        }

        public ErrorDetailsBuilder setFormattedMessage(String format, Object[] args) {
            this.message = Messages.format(format, args);
            return this;
        }

        public ErrorDetailsBuilder property(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public ErrorDetails build() {
            ErrorDetails details = new ErrorDetails(category, code, message);
            details.properties.putAll(properties);
            return details;
        }
    }
}
