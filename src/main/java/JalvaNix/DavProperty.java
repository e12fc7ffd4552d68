package JalvaNix;

public class DavProperty {
    public DavProperty() {
    }
}
