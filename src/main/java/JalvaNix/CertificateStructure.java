package JalvaNix;

import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/** The parts of an X.509 certificate that encryption needs: serial number, issuer and subject public key. */
public class CertificateStructure extends Asn1Element {
    public TbsCertificate tbsCertificate = new TbsCertificate();

    public CertificateStructure() {
        tag = 48;
    }

    public int decode(byte[] data) {
        int end = decode(data, 0);
        if (!complete) {
            throw new CmsException(10192, "Could not decode message.");
        }
        Vector<Asn1Element> tbs = items(items(bytes).get(0).bytes);
        int first = (tbs.get(0).tag == 0xA0) ? 1 : 0;
        tbsCertificate.serialNumber.bytes = tbs.get(first).bytes;
        tbsCertificate.issuer.bytes = tbs.get(first + 2).bytes;
        tbsCertificate.issuer.name = new X500Principal(tbsCertificate.issuer.encode()).getName();

        Vector<Asn1Element> keyInfo = items(tbs.get(first + 5).bytes);
        Vector<Asn1Element> algorithm = items(keyInfo.get(0).bytes);
        PublicKeyInfo info = tbsCertificate.subjectPublicKeyInfo;
        info.algorithm.algorithm.value = ObjectIdentifier.toText(algorithm.get(0).bytes);
        if (algorithm.size() > 1 && algorithm.get(1).tag == 6) {
            ObjectIdentifier parameters = new ObjectIdentifier();
            parameters.value = ObjectIdentifier.toText(algorithm.get(1).bytes);
            info.algorithm.parameters = parameters;
        }
        // the BIT STRING holds an unused-bits octet, then the key
        byte[] key = keyInfo.get(1).bytes;
        key = CmsUtil.slice(key, 1, key.length - 1);
        if (info.algorithm.algorithm.value.equals("1.2.840.113549.1.1.1")) {
            Vector<Asn1Element> rsa = items(items(key).get(0).bytes);
            RsaPublicKeyStructure rsaKey = new RsaPublicKeyStructure();
            rsaKey.modulus.bytes = rsa.get(0).bytes;
            rsaKey.publicExponent.bytes = rsa.get(1).bytes;
            info.publicKey = rsaKey;
        }
        info.publicKey.bytes = key;
        return end;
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
