package JalvaNix;

public class AuthEnvelopedData extends EnvelopedData {
    public SetElement authAttributes = new SetElement();
    public OctetString mac = new OctetString();

    public AuthEnvelopedData() {
        authAttributes.tag = 0xA1;
    }

    public AuthEnvelopedData(CmsContext context) {
        this();
        this.context = context;
    }
}
