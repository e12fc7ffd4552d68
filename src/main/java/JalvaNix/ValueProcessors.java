package JalvaNix;

import java.sql.Types;

public class ValueProcessors {
    public static final ValueProcessor NOOP = new PassThroughProcessor();

    // A BLOB becomes its stream, text comes from the source's own typed read, anything else is cast
    public static ValueProcessor create(int fromType, final int toType, ValueFormat format) {
        if (fromType == Types.BLOB) {
            return new BlobStreamConverter();
        }
        if (toType == Types.CHAR || toType == Types.VARCHAR || toType == Types.LONGVARCHAR) {
            return NOOP;
        }
        return new CastingConverter(new ValueConverter() {
            public Object convert(Object value) throws Exception {
                return ValueConversion.convert(value, toType);
            }
        });
    }
}
