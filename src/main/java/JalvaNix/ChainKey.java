package JalvaNix;

public class ChainKey {
    public final byte[] key;

    public ChainKey(int keyLength) {
        this.key = new byte[keyLength];
    }
}
