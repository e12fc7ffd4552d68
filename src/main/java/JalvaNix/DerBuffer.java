package JalvaNix;

import java.io.ByteArrayOutputStream;

public class DerBuffer {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] data) {
        out.write(data, 0, data.length);
    }

    public void wrapTag(int tag) {
        throw new UnsupportedOperationException();
    }

    public void wrapSequence() {
        wrapTag(48);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
