package JalvaNix;

public class QueryFormatOptions {
    public static final QueryFormatOptions DEFAULT = new QueryFormatOptions();
}
