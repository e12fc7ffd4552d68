package JalvaNix;

public class RowKeys {
    public static String getTargetId(ResultRow row) {
        throw new UnsupportedOperationException();
    }

    public static String buildKey(String targetId, String collectionName, String scope) {
        throw new UnsupportedOperationException();
    }
}
