package JalvaNix;

public class SegmentSubType {
    private final int kind;
    private final String value;

    // kind 2: a fixed qualifier
    public SegmentSubType(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public int getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }
}
