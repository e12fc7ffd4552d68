package JalvaNix;

public class EnvelopedData extends Asn1Element {
    public IntElement version = new IntElement();
    public SetElement recipientInfos = new SetElement();
    public EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();
    protected CmsContext context;

    public EnvelopedData() {
        tag = 48;
    }

    public EnvelopedData(CmsContext context) {
        this();
        this.context = context;
    }

    public static class EncryptedContentInfo extends Asn1Element {
        public ObjectIdentifier contentType = new ObjectIdentifier();
        public AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
    }
}
