package JalvaNix;

public class SegmentSubType {
    private int kind;
    private String value;

    public int getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }
}
