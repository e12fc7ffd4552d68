package JalvaNix;

import javax.crypto.Cipher;

/** A CipherEngine over a JCE cipher: transformInto feeds whole blocks, transformFinal finishes. */
public class JceCipherEngine implements CipherEngine {
    protected final Cipher cipher;

    public JceCipherEngine(Cipher cipher) {
        this.cipher = cipher;
    }

    public boolean supportsStreaming() {
        return true;
    }

    public int getBlockSize() {
        return Math.max(cipher.getBlockSize(), 1);
    }

    public int getOverhead() {
        return cipher.getOutputSize(0);
    }

    public int transformInto(byte[] in, int offset, int size, byte[] outbuf, int outpos) throws Exception {
        return cipher.update(in, offset, size, outbuf, outpos);
    }

    public byte[] transformFinal(byte[] in, int offset, int size) throws Exception {
        return cipher.doFinal(in, offset, size);
    }
}
