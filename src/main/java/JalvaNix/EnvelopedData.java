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

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {version, recipientInfos, encryptedContentInfo};
    }

    /** The encrypted content ([0]) is the open slot that CmsEncryptingStream fills. */
    public static class EncryptedContentInfo extends Asn1Element {
        public ObjectIdentifier contentType = new ObjectIdentifier();
        public AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
        public OctetString encryptedContent = new OctetString();

        public EncryptedContentInfo() {
            tag = 48;
            encryptedContent.tag = 0xA0;
            encryptedContent.slot = true;
        }

        @Override
        protected Asn1Element[] children() {
            return new Asn1Element[] {contentType, contentEncryptionAlgorithm, encryptedContent};
        }
    }
}
