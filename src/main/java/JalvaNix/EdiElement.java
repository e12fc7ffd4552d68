package JalvaNix;

import java.util.ArrayList;

/**
 * A data element: its repeats, each holding a value and any components.
 */
public class EdiElement {
    private String name;
    private String id;
    private ElementDefinition definition;
    private int startOffset;
    private int endOffset;
    private final ArrayList<EdiComponent> repeats = new ArrayList<EdiComponent>();
    private EdiComponent current;

    public EdiElement() {
        selectRepeat(0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return definition != null ? definition.getName() : name;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return current.getValue();
    }

    public void setValue(String value) {
        current.setValue(value);
    }

    public boolean isNull() {
        return current.isEmpty();
    }

    // present: given in the segment, even if empty
    public boolean isPresent() {
        return current.getValue() != null || current.getComponentCount() > 0;
    }

    public boolean isComposite() {
        return definition != null ? definition.isComposite() : current.getComponentCount() > 0;
    }

    public ElementDefinition getDefinition() {
        return definition;
    }

    public void attachDefinition(ElementDefinition definition) {
        this.definition = definition;
    }

    public void updateDefinition(ElementDefinition definition) {
        this.definition = definition;
    }

    public void setComponentValue(int component, String value) {
        current.getOrCreateComponent(component).setValue(value);
    }

    public void setSubcomponentValue(int component, int subcomponent, String value) {
        current.getOrCreateComponent(component).getOrCreateComponent(subcomponent).setValue(value);
    }

    public int getComponentCount() {
        return current.getComponentCount();
    }

    public void addComponent(EdiComponent component) {
        current.components.add(component);
    }

    public EdiComposite getComposite() {
        return current;
    }

    // leaves one empty repeat as a placeholder
    public void clear() {
        repeats.clear();
        selectRepeat(0);
        setValue("");
    }

    // the selected repeat
    public void appendTo(Delimiters delimiters, boolean rebuild, StringBuilder out) {
        if (current.getComponentCount() > 0) {
            current.appendParts(delimiters.getComponentSeparator(), delimiters, rebuild, out);
        } else if (current.getValue() != null) {
            out.append(current.getValue());
        }
    }

    public int getRepeatCount() {
        return repeats.size();
    }

    // repeats up to and including the last non-empty one
    public int getUsedRepeatCount() {
        int count = repeats.size();
        while (count > 0 && repeats.get(count - 1).isEmpty()) {
            count--;
        }
        return count;
    }

    // 0-based; selecting past the last repeat adds empty repeats
    public void selectRepeat(int index) {
        while (repeats.size() <= index) {
            repeats.add(new EdiComponent());
        }
        current = repeats.get(index);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void validate(Segment segment, int index, ValidationMonitor monitor) {
        validateAgainst(definition, index, segment, monitor);
    }

    // index is 1-based; each used repeat is checked
    public void validateAgainst(ElementDefinition definition, int index, Segment segment, ValidationMonitor monitor) {
        if (definition == null) {
            return;
        }
        EdiComponent selected = current;
        int count = Math.max(1, getUsedRepeatCount());
        for (int rpt = 0; rpt < count; rpt++) {
            selectRepeat(rpt);
            if (definition.isComposite()) {
                Segment.validateComposite(segment, monitor, (CompositeDefinition) definition, index, current);
            } else {
                Segment.validateSimple(segment, monitor, (SimpleDefinition) definition, getValue(), index, 0);
            }
        }
        current = selected;
    }

    // more used repeats than the definition allows: X12 element error 12
    public void validateOccurrence(int occurrence, String segment, int index, ValidationMonitor monitor) {
        int used = getUsedRepeatCount();
        if (definition == null || used <= definition.getRepeatCount()) {
            return;
        }
        monitor.report(14, "Data Element " + definition.getName() + " has " + used + " repetitions, more than the "
                + definition.getRepeatCount() + " allowed.", occurrence, segment, "000", "8", "12", index,
                startOffset, endOffset);
    }
}
