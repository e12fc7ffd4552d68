package JalvaNix;

public class FormatArgument {
    private String component;
    private boolean valueRequest;
    private int index;

    public FormatArgument(String component, boolean valueRequest, int index) {
        this.component = component;
        this.valueRequest = valueRequest;
        this.index = index;
    }

    public boolean isComponent(String name) {
        return name.equalsIgnoreCase(component);
    }

    public boolean isValueRequest() {
        return valueRequest;
    }

    public int getIndex() {
        return index;
    }
}
