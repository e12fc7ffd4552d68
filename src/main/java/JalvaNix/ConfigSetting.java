package JalvaNix;

public class ConfigSetting {
    private String name;
    private boolean query;
    private String value;
    private int index = -1;

    public ConfigSetting(String name, boolean query, String value) {
        this.name = name;
        this.query = query;
        this.value = value;
        int open = name == null ? -1 : name.indexOf('[');
        if (open > 0 && name.endsWith("]")) {
            this.index = StringUtil.toInt(name.substring(open + 1, name.length() - 1), -1);
            this.name = name.substring(0, open);
        }
    }

    public boolean matches(String keyword) {
        return name != null && name.equalsIgnoreCase(keyword);
    }

    public boolean isQuery() {
        return query;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getRawValue() {
        return value;
    }

    public String stringValue() {
        return value == null ? "" : value;
    }

    public boolean booleanValue() {
        return StringUtil.toBoolean(value, false);
    }

    public int intValue() {
        return StringUtil.toInt(value, 0);
    }

    public long getLong() {
        return StringUtil.toLong(value, 0L);
    }
}
