/*
 * A packet whose payload wraps one opaque byte array, where the lowest flag bit marks it as an
 * acknowledgement.
 */
package JalvaNix;

class FlaggedPayload extends Packet
{
    private byte[] opaqueData = null;

    public void setOpaqueData(byte[] payload)
    {
        this.opaqueData = payload;
    }

    public byte[] getOpaqueData()
    {
        return opaqueData;
    }

    public boolean isAck()
    {
        return (getFlags() & 1) == 1;
    }

    public void setAck()
    {
        setFlags(getFlags() | 1);
    }

    @Override
    public byte[] toBytes()
    {
        PacketBuffer dataBuffer = new PacketBuffer();
        dataBuffer.write(opaqueData);
        // The type is stamped as 6 on every serialization before the base class builds the bytes,
        // so callers need not set it.
        setType(6);
        setPayload(dataBuffer.toByteArray() );

        return super.toBytes();
    }

    @Override
    public void parse(byte[] packet)
    {
        super.parse(packet);
        opaqueData = new PacketBuffer(getPayload()).readBytes();
    }
}
