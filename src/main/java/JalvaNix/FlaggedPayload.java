package JalvaNix;

class FlaggedPayload extends Packet
{
    private byte[] payload2 = null;

    public void setPayload2(byte[] payload)
    {
        this.payload2 = payload;
    }

    public byte[] getPayload2()
    {
        return payload2;
    }

    public boolean isFlagSet()
    {
        return (getFlags() & 1) == 1;
    }

    public void setFlag()
    {
        setFlags(getFlags() | 1);
    }

    @Override
    public byte[] toBytes()
    {
        PacketBuffer op = new PacketBuffer();
        op.write(payload2);
        setType(6);
        setPayload(op.toByteArray() );

        return super.toBytes();
    }

    @Override
    public void parse(byte[] packet)
    {
        super.parse(packet);
        payload2 = new PacketBuffer(getPayload()).readBytes();
    }
}
