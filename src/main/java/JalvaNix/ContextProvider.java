package JalvaNix;

public class ContextProvider {
    private static final ThreadLocal<QueryOptions2> CURRENT = new ThreadLocal<QueryOptions2>();

    public static QueryOptions2 current() {
        return CURRENT.get();
    }

    public static void setCurrent(QueryOptions2 context) {
        CURRENT.set(context);
    }
}
