package JalvaNix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BinaryString {
    private byte[] bytes = new byte[0];

    public int length() {
        return bytes.length;
    }

    public void copy(byte[] source, int length) {
        bytes = Arrays.copyOf(source, length);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] value) {
        bytes = (value == null) ? new byte[0] : value;
    }

    public String getString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void setString(String value) {
        bytes = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public void clear() {
        bytes = new byte[0];
    }
}
