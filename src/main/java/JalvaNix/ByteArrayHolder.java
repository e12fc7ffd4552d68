package JalvaNix;

public class ByteArrayHolder {
    private byte[] bytes = new byte[0];

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] value) {
        bytes = (value == null) ? new byte[0] : value;
    }

    public void clear() {
        bytes = new byte[0];
    }
}
