package JalvaNix;

public class XmlElementNode {
    private final String name;
    private final String text;

    public XmlElementNode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
