package JalvaNix;

public class GcmCipherEngine implements Compressor {

    public byte[] getTag() {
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
