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

    /** Spells the columns that name a synthetic column (id, parent, expiration) as the driver names them. */
    public static void apply(ColumnDescriptor[] columns, SpecialColumnNames names) throws PrefixedException {
        for (ColumnDescriptor column : columns) {
            String name = column.getValue("ColumnName");
            for (String special : new String[] { names.idColumn, names.parentColumn, names.expirationColumn }) {
                if (special != null && special.equalsIgnoreCase(name)) {
                    column.set("ColumnName", special);
                }
            }
        }
    }
}
