package JalvaNix;

public class InputText {
    private final String text;

    public InputText(String text) {
        this.text = text;
    }
}
