package JalvaNix;

/**
 * Variable-length integers: the top two bits of the first byte give the length 1, 2, 4 or 8. The
 * remaining 6, 14, 30 or 62 bits hold the value, most significant byte first.
 */
class VarIntBuffer
extends PacketBuffer {

 public VarIntBuffer () {
  super();
 }

 public VarIntBuffer (byte[] buffer) {
  super(buffer);
 }

 // Figure out how many bytes are required to store a variable length integer.
 public static int varIntLength (long value) {
  // Negative values throw. Values above 62 bits return -1 instead of throwing.
  if (value < 0)
   throw new CmsException(
    -1,
    "Failed to write variable length integer: " + value);
  else if (value <= 0x3F)
   return 1;
  else if (value <= 0x3FFF)
   return 2;
  else if (value <= 0x3FFFFFFF)
   return 4;
  else if (value <= 0x3FFFFFFFFFFFFFFFL)
   return 8;
  else
   return -1;
 }

 public void writeVarInt (long value) {
  if (value >= 0 && value <= 0x3F) {
   // Single byte length.
   this.appendByte((byte)value);
  }
  else if (value >= 0 && value <= 0x3FFF) {
   // Two byte length.
   this.appendByte((((int)value >> 8) | 0x40));
   this.appendByte(((int)value & 0xFF));
  }
  else if (value >= 0 && value <= 0x3FFFFFFF) {
   // Four byte length.
   this.appendByte(((int)((value >> 24) & 0xFF) | 0x80));
   this.appendByte((int)((value >> 16) & 0xFF));
   this.appendByte((int)((value >> 8) & 0xFF));
   this.appendByte((int)(value & 0xFF));
  }
  else if (value >= 0 && value <= 0x3FFFFFFFFFFFFFFFL) {
   // Eight byte length.
   this.appendByte(((int)((value >> 56) & 0xFF) | 0xC0));
   this.appendByte((int)((value >> 48) & 0xFF));
   this.appendByte((int)((value >> 40) & 0xFF));
   this.appendByte((int)((value >> 32) & 0xFF));
   this.appendByte((int)((value >> 24) & 0xFF));
   this.appendByte((int)((value >> 16) & 0xFF));
   this.appendByte((int)((value >> 8) & 0xFF));
   this.appendByte((int)(value & 0xFF));
  }
  else
   throw new CmsException(-1, "Failed to write variable length integer.");
 }

 /**
  * Write a variable integer value with its encoded size first.
  */
 public void writeSizedVarInt (long value) {
  int length = 0;
  if (value >= 0 && value <= 0x3F)
   length = 1;
  else if (value >= 0 && value <= 0x3FFF)
   length = 2;
  else if (value >= 0 && value <= 0x3FFFFFFF)
   length = 4;
  else if (value >= 0 && value <= 0x3FFFFFFFFFFFFFFFl)
   length = 8;
  else
   throw new CmsException(-1, "Invalid variable length integer.");

  // The length 1, 2, 4 or 8 is at most 0x3F, so it always takes one byte.
  this.writeVarInt(length);
  this.writeVarInt(value);
 }

 public long readVarInt (int[] sizeResult) {
  long firstByte = (long) (this.readByte() & 0xFF);
  // Example: first byte 0x41 gives 0x40 >> 6 = 1, so len = 2, and the value is 0x01 shifted left 8
  // ORed with the next byte.
  int len = 0x1 << ((int)(firstByte & 0xC0) >> 6);
  long result = firstByte & 0x3F;

  if (sizeResult != null && sizeResult.length > 0)
   sizeResult[0] = len;

  if (len == 0x1)
   // One byte length == 6 bits.
   return result;

  else if (len == 0x2)
   // Two byte length == 14 bits.
   return (result << 8) | (long)(this.readByte() & 0xFF);

  else if (len == 0x4)
   // Four bytes == 30 bits.
   return (result << 24) | this.readInt24();

  else if (len == 0x8)
   // Eight bytes == 62 bits.
   return (result << 56) | this.readNumber(7);

  else
   throw new CmsException(-1, "Failed to decode variable length integer.");
 }

 public long readVarLong () {
  return this.readVarInt(null);
 }

 /**
  * Read a length as a variable integer, then a variable integer whose encoded size must match that length.
  */
 public long readCheckedVarInt () {
  // Reads what writeSizedVarInt wrote. Throws when the length prefix differs from the value's
  // actual encoded size.
  int expectedLength = (int)this.readVarLong();

  int[] actualLength = new int[]{ 0 };
  long result = this.readVarInt(actualLength);

  if (expectedLength != actualLength[0])
   throw new CmsException(-1, "Failed to decode length and variable length integer.");

  return result;
 }

 /**
  * Writes a plain variable integer followed by a sized variable integer.
  */
 public void writeVarPair (long value, long size) {
  this.writeVarInt(value);
  this.writeSizedVarInt(size);
 }

 public void writeVarBytes (byte[] bytes) {
  this.writeVarInt(bytes.length);
  // An empty array writes only the single zero length byte.
  if (bytes.length > 0)
   write(bytes);
 }

 @Override
 public void reset () {
  this.position = 0;
  this.count = 0;
 }

}
