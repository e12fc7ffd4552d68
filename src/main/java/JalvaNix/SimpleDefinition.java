package JalvaNix;

public class SimpleDefinition extends ElementDefinition {
    private int minLength;
    private int maxLength;
    private int dataType;

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isAllowedValue(String value) {
        throw new UnsupportedOperationException();
    }
}
