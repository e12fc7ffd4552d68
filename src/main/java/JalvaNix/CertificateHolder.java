package JalvaNix;

public class CertificateHolder {
    protected byte[] encoded;
    protected String subjectName;
    protected byte[] subjectKeyIdentifier;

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
