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

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {version, recipientInfos, encryptedContentInfo, authAttributes, mac};
    }
}
