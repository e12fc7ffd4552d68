/*
 * Takes one column's name, type name, nullability, key and uniqueness.
 */
package JalvaNix;

public interface FieldHandler extends SchemaListener {
    public void addField(String columnName, String typeName, boolean canBeNull, boolean isKey, boolean isUnique);
}
