package JalvaNix;

public class ItemValue {
    private String value;

    public ItemValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
