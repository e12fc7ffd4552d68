package JalvaNix;

public abstract class CipherSpec {
    protected KeySpec[] keySpecs;
    protected KeySpec[] ivSpecs;
    protected int ivBits;
    protected int macBits;
    protected int keyBits;
    protected int streamCount;
    protected int discardCount;
    protected byte[] key;
    protected byte[] iv;
    // 1 = GCM, 2 = CBC
    protected int mode;

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void generateKey() throws CryptoException {
        throw new UnsupportedOperationException();
    }

    public void generateIv() throws CryptoException {
        throw new UnsupportedOperationException();
    }

    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        throw new UnsupportedOperationException();
    }

    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        throw new UnsupportedOperationException();
    }
}
