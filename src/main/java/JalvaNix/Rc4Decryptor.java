package JalvaNix;

public class Rc4Decryptor implements Compressor {

    public Rc4Decryptor(byte[] key, byte[] iv, int discardCount, int streamCount) {
        throw new UnsupportedOperationException();
    }

    public boolean supportsStreaming() {
        throw new UnsupportedOperationException();
    }

    public int getBlockSize() {
        throw new UnsupportedOperationException();
    }

    public int getOverhead() {
        throw new UnsupportedOperationException();
    }

    public int compressInto(byte[] in, int offset, int size, byte[] outbuf, int outpos) throws Exception {
        throw new UnsupportedOperationException();
    }

    public byte[] compress(byte[] in, int offset, int size) throws Exception {
        throw new UnsupportedOperationException();
    }
}
