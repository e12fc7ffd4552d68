package JalvaNix;

public class ByteContent {
    private byte[] bytes;

    public ByteContent(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
