package JalvaNix;

public class ColumnTypeInfo {
    private String typeName;
    private String fieldName;

    public ColumnTypeInfo(String typeName, String fieldName) {
        this.typeName = typeName;
        this.fieldName = fieldName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
