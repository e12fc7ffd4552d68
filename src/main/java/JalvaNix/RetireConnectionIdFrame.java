package JalvaNix;

class RetireConnectionIdFrame extends QuicFrame {
  public long sequenceNumber;

  public RetireConnectionIdFrame() {
    this.frameType = 25;
  }

  @Override
  public void readFields(VarIntBuffer buffer) {
    this.sequenceNumber = buffer.readVarLong();
  }

  @Override
  public void writeFields(VarIntBuffer buffer) {
    buffer.appendByte(25);
    buffer.writeVarInt(this.sequenceNumber);
  }

  @Override
  public String toString() {
    return "RETIRE_CONN_ID: (PkNum: " + this.sequenceNumber + ")";
  }
}
