package JalvaNix;

public class ContentTypeElement extends Asn1Element {
    public String value = "";
    public String contentType = "";

    public ContentTypeElement() {
        tag = 6;
    }
}
