package JalvaNix;

public class GcmCipherFactory extends CipherSpec {
    protected int tagLength = 128;

    public void setTagLength(int bits) {
        this.tagLength = bits;
    }

    public Compressor createAeadEngine(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
        throw new UnsupportedOperationException();
    }
}
