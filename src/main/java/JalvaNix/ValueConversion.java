package JalvaNix;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

public class ValueConversion {

    // The type the driver's #TEMP tables keep their values as: text
    public static int getTypeCode(ConnectionInfo connection, int column) throws Exception {
        return Types.VARCHAR;
    }

    // The value as the Java class JDBC gives the type: numbers, text, dates and times from their text or millis
    public static Object convert(Object value, int typeCode) throws Exception {
        if (value instanceof Value) {
            value = ((Value) value).getValue();
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        switch (typeCode) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case Types.BIGINT:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case Types.DECIMAL: case Types.NUMERIC:
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case Types.BIT: case Types.BOOLEAN:
                return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(text);
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
                return value.toString();
            case Types.TIMESTAMP:
                return value instanceof Timestamp ? value : new Timestamp(millis(value, text));
            case Types.DATE:
                return value instanceof java.sql.Date ? value : value instanceof Number || value instanceof java.util.Date
                        ? new java.sql.Date(millis(value, text)) : java.sql.Date.valueOf(text);
            default:
                return value;
        }
    }

    private static long millis(Object value, String text) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof java.util.Date ? ((java.util.Date) value).getTime() : Timestamp.valueOf(text).getTime();
    }
}
