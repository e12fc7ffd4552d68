package JalvaNix;

import java.util.Arrays;
import javax.crypto.Cipher;

public class GcmCipherEngine extends JceCipherEngine {
    private final int tagSize;
    private byte[] tag = new byte[0];

    public GcmCipherEngine(Cipher cipher, int tagSize) {
        super(cipher);
        this.tagSize = tagSize;
    }

    /** The authentication tag, known once transformFinal has finished the encryption. */
    public byte[] getTag() {
        return tag;
    }

    @Override
    public byte[] transformFinal(byte[] in, int offset, int size) throws Exception {
        byte[] out = cipher.doFinal(in, offset, size);
        tag = Arrays.copyOfRange(out, out.length - tagSize, out.length);
        return Arrays.copyOf(out, out.length - tagSize);
    }
}
