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

    @Override
    boolean isEmpty() {
        return isEmptyValue() && super.isEmpty();
    }

    public void addSubcomponent(EdiComponent sub) {
        components.add(sub);
    }

    public void appendTo(Delimiters delimiters, boolean rebuild, StringBuilder out) {
        if (components.size() > 0) {
            appendParts(delimiters.getSubcomponentSeparator(), delimiters, rebuild, out);
        } else if (value != null) {
            out.append(value);
        }
    }
}
