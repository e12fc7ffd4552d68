package JalvaNix;

public final class TextFormat {

    private TextFormat() {
    }

    public static String format(String pattern, Object... args) {
        return String.format(pattern, args);
    }
}
