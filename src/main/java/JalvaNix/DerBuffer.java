package JalvaNix;

import java.io.ByteArrayOutputStream;

public class DerBuffer {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] data) {
        out.write(data, 0, data.length);
    }

    /** Makes the bytes written so far the content of one element with the given tag. */
    public void wrapTag(int tag) {
        byte[] content = out.toByteArray();
        out.reset();
        out.write(tag);
        int size = content.length;
        if (size < 128) {
            out.write(size);
        } else {
            int count = (39 - Integer.numberOfLeadingZeros(size)) / 8;
            out.write(0x80 | count);
            for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
                out.write(size >>> shift);
            }
        }
        out.write(content, 0, size);
    }

    public void wrapSequence() {
        wrapTag(48);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
