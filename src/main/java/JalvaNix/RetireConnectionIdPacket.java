package JalvaNix;

class RetireConnectionIdPacket extends QuicFrame {
  public long connectionId;

  public RetireConnectionIdPacket() {
    this.frameType = 25;
  }

  @Override
  public void readFields(VarIntBuffer buffer) {
    this.connectionId = buffer.readVarLong();
  }

  @Override
  public void writeFields(VarIntBuffer buffer) {
    buffer.appendByte(25);
    buffer.writeVarInt(this.connectionId);
  }

  @Override
  public String toString() {
    return "RETIRE_CONN_ID: (PkNum: " + this.connectionId + ")";
  }
}
