package JalvaNix;

public class CertificateInfo {

    public String toRequestXml(boolean includeChain) {
        throw new UnsupportedOperationException();
    }

    public String toResponseXml(boolean includeChain) {
        throw new UnsupportedOperationException();
    }
}
