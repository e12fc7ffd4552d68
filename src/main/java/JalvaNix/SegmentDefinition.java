package JalvaNix;

import java.util.ArrayList;

public class SegmentDefinition {
    private String name;
    private String value;
    private SegmentSubType subType;
    private final ArrayList<ElementDefinition> elements = new ArrayList<ElementDefinition>();

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public SegmentSubType getSubType() {
        return subType;
    }

    public int getElementCount() {
        return elements.size();
    }

    public ElementDefinition getElementDefinition(int index) {
        return index >= 0 && index < elements.size() ? elements.get(index) : null;
    }

    public void validate(Segment segment, int occurrence, String name, int level, int start, int end,
            ValidationMonitor monitor) {
        throw new UnsupportedOperationException();
    }
}
