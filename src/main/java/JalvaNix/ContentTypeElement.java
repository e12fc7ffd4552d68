package JalvaNix;

/** The content-type OID of a ContentInfo: written from value, read into value and contentType. */
public class ContentTypeElement extends ObjectIdentifier {
    public String contentType = "";

    @Override
    protected void decoded() {
        super.decoded();
        contentType = value;
    }
}
