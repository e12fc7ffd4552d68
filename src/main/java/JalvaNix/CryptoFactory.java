package JalvaNix;

public final class CryptoFactory {

    private CryptoFactory() {
    }

    public static byte[] wrapKey(Object keyParameters, byte[] secret, boolean oaep, byte[] label, String digest,
                                 String mgf1Digest) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    public static CipherSpec getCipher(String name) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    public static void setMode(CipherSpec cipher, int mode) {
        throw new UnsupportedOperationException();
    }
}
