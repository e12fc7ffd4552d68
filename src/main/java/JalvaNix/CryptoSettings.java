package JalvaNix;

public final class CryptoSettings {
    public static boolean fipsMode = false;
    public static boolean tripleDesAllowed = true;
    public static byte[] defaultOaepLabel = new byte[0];

    private CryptoSettings() {
    }

    public static boolean allowsTripleDes() {
        return tripleDesAllowed;
    }
}
