package JalvaNix;

public class EdiElement {
    private String name;
    private String id;
    private String value;
    private ElementDefinition definition;
    private int startOffset;
    private int endOffset;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        throw new UnsupportedOperationException();
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isNull() {
        throw new UnsupportedOperationException();
    }

    public boolean isPresent() {
        throw new UnsupportedOperationException();
    }

    public boolean isComposite() {
        throw new UnsupportedOperationException();
    }

    public ElementDefinition getDefinition() {
        return definition;
    }

    public void attachDefinition(ElementDefinition definition) {
        this.definition = definition;
    }

    public void updateDefinition(ElementDefinition definition) {
        throw new UnsupportedOperationException();
    }

    public void setComponentValue(int component, String value) {
        throw new UnsupportedOperationException();
    }

    public void setSubcomponentValue(int component, int subcomponent, String value) {
        throw new UnsupportedOperationException();
    }

    public int getComponentCount() {
        throw new UnsupportedOperationException();
    }

    public void addComponent(EdiComponent component) {
        throw new UnsupportedOperationException();
    }

    public EdiComposite getComposite() {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public void appendTo(Delimiters delimiters, boolean rebuild, StringBuilder out) {
        throw new UnsupportedOperationException();
    }

    public int getRepeatCount() {
        throw new UnsupportedOperationException();
    }

    public int getUsedRepeatCount() {
        throw new UnsupportedOperationException();
    }

    public void selectRepeat(int index) {
        throw new UnsupportedOperationException();
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void validate(Segment segment, int index, ValidationMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    public void validateAgainst(ElementDefinition definition, int index, Segment segment, ValidationMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    public void validateOccurrence(int occurrence, String segment, int index, ValidationMonitor monitor) {
        throw new UnsupportedOperationException();
    }
}
