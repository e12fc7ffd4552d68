package JalvaNix;

public class HashEngine {

    public static boolean isPlatformSupported(String name) {
        throw new UnsupportedOperationException();
    }

    public void initHash(String name) throws HashInitException {
        throw new UnsupportedOperationException();
    }

    public void initHmac(String name, byte[] key) throws HashInitException {
        throw new UnsupportedOperationException();
    }

    public void updateHash(byte[] data, boolean last) {
        throw new UnsupportedOperationException();
    }

    public void updateHmac(byte[] data, boolean last) {
        throw new UnsupportedOperationException();
    }

    public byte[] getHash() {
        throw new UnsupportedOperationException();
    }

    public byte[] getHmac() {
        throw new UnsupportedOperationException();
    }

    public boolean isUnsupported() {
        throw new UnsupportedOperationException();
    }
}
