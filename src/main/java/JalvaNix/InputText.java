package JalvaNix;

public class InputText {
    private final String text;

    public InputText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
