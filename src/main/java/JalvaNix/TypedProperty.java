package JalvaNix;

/**
 * Namespaced key/value property.
 */
public class TypedProperty extends MimeBase {
    /**
     * Fields default to "", so a property made with the empty constructor prints as "{[]=}".
     */
    private String key = "";
    private String value = "";
    private String namespace = "";

    /** Creates a new property object. */
    public TypedProperty() {
    }

    /**
     * Creates a new property object.
     * @param key property name.
     * @param value property value
     */
    public TypedProperty(String key, String value) {
        // The namespace is "" when none is given.
        this(key, value, "");
    }

    /**
     * Creates a new property object.
     * @param key property name.
     * @param value property value
     * @param ns property namespace
     */
    public TypedProperty(String key, String value, String ns) {
        this.key = key;
        this.value = value;
        this.namespace = ns;
    }

    /**
     * Retrieves the key.
     * @return key value.
     */
    public String getKey() {
        return key;
    }

    /** Retrieves the namespace. */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Retrieves the value.
     * @return value string.
     */
    public String getValue() {
        return value;
    }

    /**
     * Stringified data.
     * @return property string.
     */
    @Override
    public String toString() {
        // Key "a", value "1" and namespace "x" give "{[x]a=1}". A null field prints as "null".
        return "{["+namespace +"]" + key + "=" + value + "}";
    }
}
