package JalvaNix;

import java.util.Arrays;

public class PacketBuffer {
    protected byte[] data;
    protected int position;
    protected int count;

    public PacketBuffer() {
        this.data = new byte[64];
    }

    public PacketBuffer(byte[] buffer) {
        this.data = buffer.clone();
        this.count = buffer.length;
    }

    private void ensure(int extra) {
        if (count + extra > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + extra));
        }
    }

    public void appendByte(int value) {
        ensure(1);
        data[count++] = (byte) value;
    }

    public void write(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, count, bytes.length);
        count += bytes.length;
    }

    public void write(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    public void writeShort(int value) {
        appendByte(value >> 8);
        appendByte(value);
    }

    public void writeInt(int value) {
        appendByte(value >> 24);
        appendByte(value >> 16);
        appendByte(value >> 8);
        appendByte(value);
    }

    public void writeIntAt(int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    private void check(int n) {
        if (position + n > count) {
            throw new CmsException(-1, "Not enough data in buffer.");
        }
    }

    public byte readByte() {
        check(1);
        return data[position++];
    }

    public int readShort() {
        return (int) readNumber(2);
    }

    public int readInt24() {
        return (int) readNumber(3);
    }

    public int readInt() {
        return (int) readNumber(4);
    }

    public long readNumber(int n) {
        check(n);
        long result = 0;
        for (int i = 0; i < n; i++) {
            result = (result << 8) | (data[position++] & 0xFF);
        }
        return result;
    }

    public byte[] readBytes(int n) {
        check(n);
        byte[] result = Arrays.copyOfRange(data, position, position + n);
        position += n;
        return result;
    }

    public byte[] readBytes() {
        return readBytes(count - position);
    }

    public int getPosition() {
        return position;
    }

    public int getCount() {
        return count;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, count);
    }

    public void reset() {
        position = 0;
        count = 0;
    }
}
