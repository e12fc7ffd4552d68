package JalvaNix;

import java.util.Hashtable;

public final class CallBuilder {
    private CallBuilder() {
    }

    public static String build(String procedureName, Hashtable<String, Object> parameters) {
        throw new UnsupportedOperationException();
    }
}
