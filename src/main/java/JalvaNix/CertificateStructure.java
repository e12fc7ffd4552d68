package JalvaNix;

public class CertificateStructure extends Asn1Element {
    public TbsCertificate tbsCertificate = new TbsCertificate();

    public int decode(byte[] data) {
        return decode(data, 0);
    }

    public static class TbsCertificate extends Asn1Element {
        public BigIntElement serialNumber = new BigIntElement();
        public NameElement issuer = new NameElement();
        public PublicKeyInfo subjectPublicKeyInfo = new PublicKeyInfo();
    }

    public static class PublicKeyInfo extends Asn1Element {
        public AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
        public Asn1Element publicKey = new Asn1Element();
    }
}
