package JalvaNix;

public class RawName {
    private final String text;

    public RawName(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
