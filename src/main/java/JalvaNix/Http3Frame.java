package JalvaNix;

public class Http3Frame {
    protected long type;
    protected byte[] payload;

    public void setData(byte[] data) {
        this.payload = data;
    }

    /** Writes the frame as RFC 9114 lays it out: type and length as variable-length integers, then the payload. */
    public void write(VarIntBuffer buffer) {
        buffer.writeVarInt(type);
        buffer.writeVarBytes(payload);
    }

    /** Reads the length and payload of a frame whose type has already been read. */
    public void read(VarIntBuffer buffer) {
        setData(buffer.readBytes((int) buffer.readVarLong()));
    }
}
