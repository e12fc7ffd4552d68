package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;

public class SegmentDefinition {
    private final String name;
    private final String value;
    private final SegmentSubType subType;
    private final ArrayList<ElementDefinition> elements = new ArrayList<ElementDefinition>();
    private int maxUse; // 0: no limit

    public SegmentDefinition(String name, String value, SegmentSubType subType, ElementDefinition... elements) {
        this.name = name;
        this.value = value;
        this.subType = subType;
        this.elements.addAll(Arrays.asList(elements));
    }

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

    public void setMaxUse(int maxUse) {
        this.maxUse = maxUse;
    }

    // the segment as a whole (element 0); occurrence is 1-based: X12 segment error 5 past the maximum use
    public void validate(Segment segment, int occurrence, String name, int level, int start, int end,
            ValidationMonitor monitor) {
        if (maxUse > 0 && occurrence > maxUse) {
            monitor.report(15, "Segment " + name + " exceeds its maximum use of " + maxUse + ".", occurrence, name,
                    String.format("%03d", level), "5", "", 0, start, end);
        }
    }
}
