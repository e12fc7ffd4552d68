package JalvaNix;

/** KeyTransRecipientInfo: version 0 names the recipient by issuer and serial number, version 2 by subject key identifier. */
public class RecipientInfo extends Asn1Element {
    public IntElement version = new IntElement();
    public IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
    public OctetString subjectKeyIdentifier = new OctetString();
    public AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier();
    public OctetString encryptedKey = new OctetString();

    public RecipientInfo() {
        tag = 48;
        subjectKeyIdentifier.tag = 0x80;
    }

    @Override
    protected Asn1Element[] children() {
        return new Asn1Element[] {version, (version.value == 0) ? issuerAndSerialNumber : subjectKeyIdentifier,
                keyEncryptionAlgorithm, encryptedKey};
    }

    public static class IssuerAndSerialNumber extends Asn1Element {
        public NameElement issuer = new NameElement();
        public BigIntElement serialNumber = new BigIntElement();

        public IssuerAndSerialNumber() {
            tag = 48;
        }

        @Override
        protected Asn1Element[] children() {
            return new Asn1Element[] {issuer, serialNumber};
        }
    }
}
