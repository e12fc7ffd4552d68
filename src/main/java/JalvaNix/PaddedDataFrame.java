/*
 * Serialises and parses a data frame whose payload may begin with a pad-length byte, followed by
 * the data and then that many zero bytes. Flag bit 0x8 marks the padded form, and the frame type
 * is 0.
 */
package JalvaNix;

/**
 * The Data frame is used to transport actual data that is associated with a
 * stream.
 */
class PaddedDataFrame extends Packet {

    private int padLength = 0;
    private byte[] data = null;

    /**
     * Sets the data to send.
     *
     * @param buf
     * @param index
     * @param length
     */
    public void setData(final byte[] buf, final int index, final int length) {
        // The buffer is copied into a new array, so later changes to the caller's buffer do not
        // reach the frame; a length of 0 leaves an empty array.
        data = new byte[length];
        if (length > 0) {
            System.arraycopy(buf, index, data, 0, length);
        }
    }

    public int getPadLength() {
        return padLength;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isPadded() {
        return (getFlags() & 0x8) == 0x8;
    }

    public void setPadded() {
        setFlags(getFlags() | 0x8);
    }

    @Override
    public byte[] toBytes() {
        final PacketBuffer payloadBuffer = new PacketBuffer();

        // The pad-length byte and the trailing padding are written only when padLength is
        // positive, and the padded flag is set to match.
        if (padLength > 0) {
            payloadBuffer.appendByte((byte) padLength);
            setFlags(getFlags() | 0x8);
        }
        payloadBuffer.write(data);
        if (padLength > 0) {
            payloadBuffer.write(new byte[padLength]);
        }
        setType(0);
        setPayload(payloadBuffer.toByteArray());

        return super.toBytes();
    }

    @Override
    public void parse(final byte[] buf) {
        super.parse(buf);
        final PacketBuffer payloadBuffer = new PacketBuffer(getPayload());
        int dataLen = getPayloadLength();
        if ((getFlags() & 0x8) == 0x8) {
            padLength = payloadBuffer.readByte() & 0xFF;
            // Data length leaves out the pad-length byte and the padding: a 10-byte payload with
            // pad length 3 leaves 6 data bytes.
            dataLen = dataLen - 1 - padLength;
            if (getPadLength() >= getPayloadLength()) {
                throw new CmsException(
                        1,
                        "PROTOCOL_ERROR: Receive Data Frame with PadLength "
                                + getPadLength() + " more than dataLen "
                                + dataLen + ".");
            }
        }
        data = payloadBuffer.readBytes(dataLen);
    }
}
