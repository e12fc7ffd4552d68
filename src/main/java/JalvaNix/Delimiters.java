package JalvaNix;

/**
 * The interchange's delimiters; '\0' means none.
 */
public class Delimiters {
    private final char leadingSeparator;
    private final char elementSeparator;
    private final char repetitionSeparator;
    private final char componentSeparator;
    private final char subcomponentSeparator;
    private final char segmentTerminator;

    public Delimiters(char leadingSeparator, char elementSeparator, char repetitionSeparator, char componentSeparator,
            char subcomponentSeparator, char segmentTerminator) {
        this.leadingSeparator = leadingSeparator;
        this.elementSeparator = elementSeparator;
        this.repetitionSeparator = repetitionSeparator;
        this.componentSeparator = componentSeparator;
        this.subcomponentSeparator = subcomponentSeparator;
        this.segmentTerminator = segmentTerminator;
    }

    public char getLeadingSeparator() {
        return leadingSeparator;
    }

    public char getElementSeparator() {
        return elementSeparator;
    }

    public char getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public char getComponentSeparator() {
        return componentSeparator;
    }

    public char getSubcomponentSeparator() {
        return subcomponentSeparator;
    }

    public char getSegmentTerminator() {
        return segmentTerminator;
    }
}
