package JalvaNix;

public final class ErrorWrapper {
    private ErrorWrapper() {
    }

    public static PrefixedException create(ErrorDetails details) {
        return new PrefixedException(sourceOf(details.getCategory()), details.getMessage());
    }

    public static PrefixedException create(Throwable cause) {
        if (cause instanceof PrefixedException) {
            return (PrefixedException) cause;
        }
        return new PrefixedException(null, StringUtil.getMessage(cause), cause);
    }

    public static PrefixedException create(ErrorCategory category, String format, Object... args) {
        return new PrefixedException(sourceOf(category), Messages.format(format, args));
    }

    public static PrefixedException create(String source, String format, Object... args) {
        return new PrefixedException(source, Messages.format(format, args));
    }

    public static PrefixedException wrap(Exception cause, ErrorCategory category) {
        if (cause instanceof PrefixedException) {
            return (PrefixedException) cause;
        }
        return new PrefixedException(sourceOf(category), StringUtil.getMessage(cause), cause);
    }

    public static PrefixedException wrap(Exception cause, ErrorDetails details) {
        return new PrefixedException(sourceOf(details.getCategory()), details.getMessage(), cause);
    }

    public static boolean isNotSupported(Exception e) {
        return StringUtil.contains(StringUtil.getMessage(e), "not supported", true);
    }

    public static boolean isIgnorable(Exception e) {
        return isNotSupported(e);
    }

    public static String getErrorCode(ErrorDetails details, Throwable error) {
        if (details != null) {
            return String.valueOf(details.getCode());
        }
        if (error instanceof PrefixedException) {
            return ((PrefixedException) error).getSource();
        }
        return error == null ? null : error.getClass().getSimpleName();
    }

    private static String sourceOf(ErrorCategory category) {
        return category == null ? null : category.name();
    }
}
