package JalvaNix;

public abstract class QuicFrame {
    protected int frameType;

    public abstract void readFields(VarIntBuffer buffer);

    public abstract void writeFields(VarIntBuffer buffer);
}
