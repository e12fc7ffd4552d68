package JalvaNix;

public class Assertions {
    private Assertions() {
    }

    public static void check(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
