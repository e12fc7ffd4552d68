package JalvaNix;

public class ValueConversion {

    public static int getTypeCode(ConnectionInfo connection, int column) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static Object convert(Object value, int typeCode) throws Exception {
        throw new UnsupportedOperationException();
    }
}
