package JalvaNix;

import java.util.Hashtable;

public class ResultColumn {
    private final int ordinal;
    private final String name;
    private final String catalog;
    private final String schema;
    private final String procedureName;
    private final String label;
    private final int dataType;
    private final int size;
    private final int scale;
    private final int radix;
    private final boolean nullable;
    private final boolean readOnly;
    private final boolean key;
    private final String description;
    private final String defaultValue;
    private final Hashtable<String, String> attributes;

    public ResultColumn(int ordinal, String name, String catalog, String schema, String procedureName, String label,
            int dataType, int size, int scale, int radix, boolean nullable, boolean readOnly, boolean key,
            String description, String defaultValue, Hashtable<String, String> attributes) {
        this.ordinal = ordinal;
        this.name = name;
        this.catalog = catalog;
        this.schema = schema;
        this.procedureName = procedureName;
        this.label = label;
        this.dataType = dataType;
        this.size = size;
        this.scale = scale;
        this.radix = radix;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.description = description;
        this.defaultValue = defaultValue;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getProcedureName() {
        return procedureName;
    }

    /** The DatabaseMetaData.procedureColumn* kind, from the "direction" attribute. */
    public int getColumnType() {
        return StringUtil.toInt(getAttribute("direction"), java.sql.DatabaseMetaData.procedureColumnUnknown);
    }

    public boolean isRequired() {
        return StringUtil.toBoolean(getAttribute("required"), false);
    }

    public String getDescription() {
        return description;
    }

    public String getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }
}
