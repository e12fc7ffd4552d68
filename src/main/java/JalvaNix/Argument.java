package JalvaNix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Argument implements PropertyBag {
    private int ordinal;
    private String catalog, schema, tableName, aliasName, name, label, columnName, typeName, className;
    private int dataType, columnSize, precision, scale, displaySize, nullability;
    private boolean nullable, readOnly, hidden, queryable, computed, autoIncrement, primaryKey;
    private boolean searchable, currency, writable, caseSensitive, signed;
    private String defaultValue, description;
    private List<String> properties;

    public Argument(int ordinal, String catalog, String schema, String tableName, String aliasName, String name,
            String label, int dataType, int columnSize, int precision, int scale, boolean nullable, boolean readOnly,
            boolean hidden, boolean queryable, boolean computed, boolean autoIncrement, boolean primaryKey,
            String defaultValue, String description, Hashtable<String, String> properties) {
        this(ordinal, catalog, schema, tableName, aliasName, name, label, dataType, null, columnSize, precision, scale,
                nullable, readOnly, hidden, queryable, computed, autoIncrement, primaryKey, defaultValue, description,
                toList(properties));
    }

    public Argument(int ordinal, String catalog, String schema, String tableName, String name, int dataType,
            int displaySize, int columnSize, int precision, int scale, boolean nullable, boolean readOnly,
            boolean hidden, boolean queryable, boolean computed, boolean autoIncrement, boolean primaryKey,
            String defaultValue, String description, List<String> properties) {
        this(ordinal, catalog, schema, tableName, null, name, name, dataType, null, columnSize, precision, scale,
                nullable, readOnly, hidden, queryable, computed, autoIncrement, primaryKey, defaultValue, description,
                properties);
        this.displaySize = displaySize;
    }

    public Argument(int ordinal, String catalog, String schema, String tableName, String aliasName, String name,
            String label, int dataType, String typeName, int columnSize, int precision, int scale, boolean nullable,
            boolean readOnly, boolean hidden, boolean queryable, boolean computed, boolean autoIncrement,
            boolean primaryKey, String defaultValue, String description, List<String> properties) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.aliasName = aliasName;
        this.name = name;
        this.label = label;
        this.columnName = name;
        this.dataType = dataType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.nullability = nullable ? 1 : 0;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.queryable = queryable;
        this.computed = computed;
        this.autoIncrement = autoIncrement;
        this.primaryKey = primaryKey;
        this.defaultValue = defaultValue;
        this.description = description;
        this.properties = properties;
    }

    public Argument(String name, String label, String tableName, String schema, String catalog, String columnName,
            String typeName, int dataType, String className, int precision, int scale, int displaySize,
            int nullability, boolean searchable, boolean currency, boolean writable, boolean readOnly,
            boolean nullable, boolean caseSensitive, boolean signed, boolean autoIncrement, List<String> properties) {
        this(0, catalog, schema, tableName, null, name, label, dataType, typeName, precision, precision, scale,
                nullable, readOnly, false, true, false, autoIncrement, false, null, null, properties);
        this.columnName = columnName;
        this.className = className;
        this.displaySize = displaySize;
        this.nullability = nullability;
        this.searchable = searchable;
        this.currency = currency;
        this.writable = writable;
        this.caseSensitive = caseSensitive;
        this.signed = signed;
    }

    public static Argument create(String name, int dataType, int providerType, int columnSize, int displaySize,
            PropertyBag properties) {
        Argument arg = new Argument(0, null, null, null, name, dataType, displaySize, columnSize, 0, 0, true, false,
                false, true, false, false, false, null, null,
                properties == null ? null : PairListUtil.fromSettings(properties));
        return arg;
    }

    private static List<String> toList(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            list.add(e.getKey());
            list.add(e.getValue());
        }
        return list;
    }

    public String[] getKeys() {
        return properties == null ? new String[0] : PairListUtil.extractKeys(properties);
    }

    public String get(String key) {
        return getProperty(key);
    }

    public String getProperty(String key) {
        return properties == null ? null : PairListUtil.getValue(properties, key);
    }

    public List<String> getProperties() {
        return properties;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCatalogName() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getSchemaName() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getLabel() {
        return label;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getClassName() {
        return className;
    }

    public int getDataType() {
        return dataType;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getNullability() {
        return nullability;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public boolean isComputed() {
        return computed;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isCurrency() {
        return currency;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isSigned() {
        return signed;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }
}
