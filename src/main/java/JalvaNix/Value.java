package JalvaNix;

import java.util.Locale;

public class Value implements Cloneable {
    private final ValueType type;
    private final String text;
    private final int sqlType;
    private final Object value;
    private final Object format;

    public Value(ValueType type, String text) {
        this.type = type;
        this.text = text;
        this.sqlType = sqlTypeOf(type, text);
        this.value = text;
        this.format = null;
    }

    public Value(int sqlType, Object value, Object format) {
        this.type = value == null ? ValueType.NULL : (value instanceof Number ? ValueType.NUMBER
            : (value instanceof Boolean ? ValueType.BOOLEAN : ValueType.STRING));
        this.text = value == null ? null : value.toString();
        this.sqlType = sqlType;
        this.value = value;
        this.format = format;
    }

    // java.sql.Types code of a literal of this type
    private static int sqlTypeOf(ValueType type, String text) {
        if (type == ValueType.STRING) {
            return java.sql.Types.VARCHAR;
        } else if (type == ValueType.NUMBER) {
            return text != null && (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
                ? java.sql.Types.DOUBLE : java.sql.Types.INTEGER;
        } else if (type == ValueType.BOOLEAN) {
            return java.sql.Types.BOOLEAN;
        } else if (type == ValueType.DATETIME) {
            return java.sql.Types.TIMESTAMP;
        }
        return java.sql.Types.NULL;
    }

    public static Value nullValue() {
        return new Value(ValueType.NULL, null);
    }

    public static Value empty() {
        return new Value(ValueType.STRING, "");
    }

    public static Value ofTrue() {
        return new Value(ValueType.BOOLEAN, "true");
    }

    public static Value getDefault() {
        return nullValue();
    }

    // The value of a bound parameter, typed by its Java class
    public static Value of(Object value, Object format, ConnectionOptions options, Locale locale) {
        int sqlType = value == null ? java.sql.Types.NULL : value instanceof Integer || value instanceof Long
            ? java.sql.Types.BIGINT : value instanceof Number ? java.sql.Types.DOUBLE
            : value instanceof Boolean ? java.sql.Types.BOOLEAN : java.sql.Types.VARCHAR;
        return new Value(sqlType, value, format);
    }

    public ValueType getType() {
        return type;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getValue() {
        return value;
    }

    public String asString(String defaultValue) {
        return text == null ? defaultValue : text;
    }

    public int toInt(int defaultValue) {
        try {
            return text == null ? defaultValue : (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean matchesBoolean(boolean b) {
        return type == ValueType.BOOLEAN && Boolean.parseBoolean(text) == b;
    }

    public String format(String pattern) {
        throw new UnsupportedOperationException();
    }

    // The text of the value; there is no pattern for a value that is not a date
    public String format(String pattern, Locale locale) {
        if (pattern != null) {
            throw new UnsupportedOperationException();
        }
        return text;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
