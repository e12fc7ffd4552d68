package JalvaNix;

import java.util.Arrays;

public class ByteQueue {
    private byte[] data = new byte[0];

    public void append(byte[] bytes) {
        byte[] joined = Arrays.copyOf(data, data.length + bytes.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    public byte[] getBytes() {
        return data.clone();
    }

    public int size() {
        return data.length;
    }

    public byte[] getBytesFrom(int start) {
        return Arrays.copyOfRange(data, start, data.length);
    }

    public void remove(int start, int count) {
        int end = Math.min(data.length, start + count);
        byte[] rest = new byte[data.length - (end - start)];
        System.arraycopy(data, 0, rest, 0, start);
        System.arraycopy(data, end, rest, start, data.length - end);
        data = rest;
    }
}
