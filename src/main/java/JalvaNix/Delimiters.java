package JalvaNix;

public class Delimiters {
    private char leadingSeparator;
    private char elementSeparator;
    private char repetitionSeparator;
    private char segmentTerminator;

    public char getLeadingSeparator() {
        return leadingSeparator;
    }

    public char getElementSeparator() {
        return elementSeparator;
    }

    public char getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public char getSegmentTerminator() {
        return segmentTerminator;
    }
}
