package JalvaNix;

public class ContextProvider {
    private static final ThreadLocal<HttpCallContext> CURRENT = new ThreadLocal<HttpCallContext>();

    public static HttpCallContext current() {
        return CURRENT.get();
    }

    public static void setCurrent(HttpCallContext context) {
        CURRENT.set(context);
    }
}
