package JalvaNix;

public class KeyColumnInfo {
    private String catalog, schema, table, column, keyName;

    public KeyColumnInfo(String catalog, String schema, String table, String column, String keyName) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.keyName = keyName;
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

    public String getKeyName() {
        return keyName;
    }
}
