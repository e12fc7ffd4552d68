package JalvaNix;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static void handle(InterruptedException e) {
        Thread.currentThread().interrupt();
    }
}
