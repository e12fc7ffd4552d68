package JalvaNix;

public abstract class ValueConverter {
    public abstract Object convert(Object value) throws Exception;

    public static long asLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String asString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
