/*
 * Frames a message as an int length field, one byte each for type and flags, a short id and then
 * the payload. toBytes writes this layout and parse reads it back into the fields.
 */
package JalvaNix;

class Packet {
	/**
	 * Only parse sets this; setPayload leaves it unchanged, so after setPayload it can differ from
	 * the payload's size.
	 */
	private int payloadLength = 0;
	private int type = 0;
	private int flags = 0;
	private int id = 0;
	private byte[] payload = null;
	
	public int getPayloadLength() {
		return payloadLength;
	}
	public int getType() {
		return type;
	}
	public int getFlags() {
		return flags;
	}
	public int getId() {
		return id;
	}
	public byte[] getPayload() {
		return payload;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	public byte[] toBytes() {
		PacketBuffer frameBuffer = new PacketBuffer();
		// Placeholder for the length, overwritten once the payload has been written.
		frameBuffer.writeInt(0);
		// The cast keeps only the low 8 bits, so a type of 256 is written as 0.
		frameBuffer.appendByte((byte) type);
		frameBuffer.appendByte((byte) flags);
		frameBuffer.writeShort(id);
		
		if(payload != null) {
			frameBuffer.write(payload);
		}
		// patch the leading length field with the payload size
		frameBuffer.writeIntAt(0, payload==null?0:payload.length);
		
		return frameBuffer.toByteArray();
	}

	public void parse(byte[] bytes) {
		PacketBuffer frameBuffer = new PacketBuffer(bytes);
		payloadLength = frameBuffer.readInt();
		// Masking with 0xFF yields 0..255 instead of negative values for high bytes.
		type = frameBuffer.readByte() & 0xFF;
		flags = frameBuffer.readByte() & 0xFF;
		id = frameBuffer.readShort();
		// The number of payload bytes read is the one given by the header's length field.
		payload = frameBuffer.readBytes(payloadLength);
	}
}
