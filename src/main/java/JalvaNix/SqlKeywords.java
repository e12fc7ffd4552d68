package JalvaNix;

public class SqlKeywords {
    /**
     * Whether a function column's name is reserved by the server for its own result names: N1QL and SQL++ answer
     * every unnamed function term as $1, $2, ..., so each function column keeps the alias the driver reads it by.
     */
    public static boolean isReservedName(String name) {
        return name != null;
    }
}
