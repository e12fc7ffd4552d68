package JalvaNix;

class Packet {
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
		PacketBuffer ls = new PacketBuffer();
		ls.writeInt(0);
		ls.appendByte((byte) type);
		ls.appendByte((byte) flags);
		ls.writeShort(id);
		
		if(payload != null) {
			ls.write(payload);
		}
		// patch the leading length field with the payload size
		ls.writeIntAt(0, payload==null?0:payload.length);
		
		return ls.toByteArray();
	}

	public void parse(byte[] bytes) {
		PacketBuffer ls = new PacketBuffer(bytes);
		payloadLength = ls.readInt();
		type = ls.readByte() & 0xFF;
		flags = ls.readByte() & 0xFF;
		id = ls.readShort();
		payload = ls.readBytes(payloadLength);
	}
}
