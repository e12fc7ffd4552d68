package JalvaNix;

public class RowKeys {
    public static String getTargetId(ResultRow row) {
        return row.getTargetId();
    }

    // The status key of one replicated collection: the target id, then the scope and the collection given
    public static String buildKey(String targetId, String collectionName, String scope) {
        StringBuilder key = new StringBuilder(targetId);
        for (String part : new String[] { scope, collectionName }) {
            if (!StringUtil.isNullOrEmpty(part)) {
                key.append('.').append(part);
            }
        }
        return key.toString();
    }
}
