package JalvaNix;

public class RecipientInfo extends Asn1Element {
    public IntElement version = new IntElement();
    public IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber();
    public OctetString subjectKeyIdentifier = new OctetString();
    public AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier();
    public OctetString encryptedKey = new OctetString();

    public static class IssuerAndSerialNumber extends Asn1Element {
        public NameElement issuer = new NameElement();
        public BigIntElement serialNumber = new BigIntElement();
    }
}
