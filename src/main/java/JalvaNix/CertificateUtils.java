package JalvaNix;

public final class CertificateUtils {

    private CertificateUtils() {
    }

    public static String getKeyAlgorithm(CertificateStructure.PublicKeyInfo keyInfo) {
        throw new UnsupportedOperationException();
    }

    public static String formatName(String name) {
        throw new UnsupportedOperationException();
    }
}
