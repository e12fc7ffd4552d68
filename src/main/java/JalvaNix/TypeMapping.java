package JalvaNix;

public interface TypeMapping {
    default ColumnDefaults getDefaults(int dataType, String typeName, String size, String scale, boolean primaryKey)
            throws Exception {
        throw new UnsupportedOperationException();
    }
}
