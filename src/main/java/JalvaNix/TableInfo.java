package JalvaNix;

import java.util.List;

public class TableInfo {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String tableType;
    private final String remarks;
    private final String description;
    private final boolean system;
    private final List<String> properties;

    public TableInfo(String catalog, String schema, String name, String tableType, String remarks,
            String description, boolean system, List<String> properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.tableType = tableType;
        this.remarks = remarks;
        this.description = description;
        this.system = system;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTableType() {
        return tableType;
    }

    public String getProperty(String key) {
        return properties == null ? null : PairListUtil.getValue(properties, key);
    }

    public String getOption(String key) {
        return getProperty(key);
    }
}
