package JalvaNix;

public class KeyColumnInfo {
    private String catalog, schema, table, column, keyName;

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
