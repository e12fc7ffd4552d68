package JalvaNix;

import java.util.Arrays;

public class DataBuffer {
    protected byte[] data = new byte[0];
    protected int length;

    public void clear() {
        data = new byte[0];
        length = 0;
    }

    public void append(byte[] bytes) {
        data = CmsUtil.concat(toByteArray(), bytes);
        length = data.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}
