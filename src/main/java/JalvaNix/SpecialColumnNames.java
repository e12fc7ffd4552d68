package JalvaNix;

public class SpecialColumnNames {
    public final String idColumn;
    public final String parentColumn;
    public final String expirationColumn;

    public SpecialColumnNames(String idColumn, String parentColumn, String expirationColumn) {
        this.idColumn = idColumn;
        this.parentColumn = parentColumn;
        this.expirationColumn = expirationColumn;
    }

    public static void apply(ColumnDescriptor[] columns, SpecialColumnNames names) {
        throw new UnsupportedOperationException();
    }
}
