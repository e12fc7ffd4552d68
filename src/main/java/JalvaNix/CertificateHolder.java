package JalvaNix;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateHolder {
    protected byte[] encoded;
    protected String subjectName;
    protected byte[] subjectKeyIdentifier;

    /** Reads a DER or PEM certificate. */
    public CertificateHolder(byte[] certificate) {
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            encoded = x509.getEncoded();
            subjectName = x509.getSubjectX500Principal().getName();
            // the extension value is an OCTET STRING around the KeyIdentifier OCTET STRING
            byte[] extension = x509.getExtensionValue("2.5.29.14");
            if (extension != null) {
                Asn1Element outer = new Asn1Element();
                outer.decode(extension, 0);
                subjectKeyIdentifier = Asn1Element.items(outer.bytes).get(0).bytes;
            }
        } catch (CertificateException ex) {
            throw new CmsException(ex, 10202, "Invalid certificate: " + StringUtil.getMessage(ex));
        }
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }
}
