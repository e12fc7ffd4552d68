package JalvaNix;

public final class CertificateUtils {

    private CertificateUtils() {
    }

    /** "ECC", "DSA" or "RSA" for the key of a certificate. */
    public static String getKeyAlgorithm(CertificateStructure.PublicKeyInfo keyInfo) {
        switch (keyInfo.algorithm.algorithm.value) {
            case "1.2.840.10045.2.1":
                return "ECC";
            case "1.2.840.10040.4.1":
                return "DSA";
            default:
                return "RSA";
        }
    }

    /** Formats a distinguished name with a space after each separating comma. */
    public static String formatName(String name) {
        return (name == null) ? "" : name.replaceAll("(?<!\\\\),", ", ");
    }
}
