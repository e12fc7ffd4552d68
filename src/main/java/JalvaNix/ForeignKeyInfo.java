package JalvaNix;

public class ForeignKeyInfo {
    private String catalog, schema, table, column, primaryKeyName, foreignKeyName;
    private String referencedCatalog, referencedSchema, referencedTable, referencedColumn;

    public ForeignKeyInfo(String catalog, String schema, String table, String column, String foreignKeyName,
            String referencedTable, String referencedColumn) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.foreignKeyName = foreignKeyName;
        this.referencedTable = referencedTable;
        this.referencedColumn = referencedColumn;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public String getReferencedCatalog() {
        return referencedCatalog;
    }

    public String getReferencedSchema() {
        return referencedSchema;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public String getReferencedColumn() {
        return referencedColumn;
    }
}
