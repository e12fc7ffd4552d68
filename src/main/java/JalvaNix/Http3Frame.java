package JalvaNix;

public class Http3Frame {
    protected long type;
    protected byte[] payload;

    public void setData(byte[] data) {
        this.payload = data;
    }
}
