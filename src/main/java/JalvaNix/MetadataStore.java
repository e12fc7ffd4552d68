package JalvaNix;

public interface MetadataStore {
    void addTable(TableInfo table) throws Exception;

    void setTableColumns(TableRef table, Argument[] columns) throws Exception;

    void dropTable(String name);
}
