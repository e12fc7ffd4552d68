package JalvaNix;

public class EdiComponent extends EdiComposite {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEmptyValue() {
        return value == null || value.length() == 0;
    }

    public void addSubcomponent(EdiComponent sub) {
        components.add(sub);
    }

    public void appendTo(Delimiters delimiters, boolean rebuild, StringBuilder out) {
        throw new UnsupportedOperationException();
    }
}
