/*
 * Exposes an in-memory byte array as a read-only JDBC Blob. Reads use the JDBC 1-based position:
 * getBytes and the ranged getBinaryStream first check the range with checkRange, then convert pos
 * to a 0-based array offset. Every searching, writing or truncating method throws an SQLException
 * built by DriverUtil.
 */
package JalvaNix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class ByteArrayBlob implements Blob
{
 private byte[] data;

 public ByteArrayBlob (byte[] data)
 {
  // The array is kept by reference, not copied, so later changes the caller makes to it show
  // through every read.
  this.data = data;
 }

 @Override
 public long length () throws SQLException
 {
  return (long) data.length;
 }


 @Override
 public byte[] getBytes (long pos, int length) throws SQLException
 {
  checkRange(pos, length);
  byte[] buf = new byte[length];
  // Position 1 maps to index 0, so pos 3 with length 4 on a ten-byte array copies indices 2
  // through 5.
  System.arraycopy(data, (int) pos - 1, buf, 0, length);
  return buf;

 }


 @Override
 public InputStream getBinaryStream () throws SQLException
 {
  return new ByteArrayInputStream(data);
 }


 @Override
 public long position (byte[] pattern, long start) throws SQLException
 {
  throw DriverUtil.sqlException("position() is not supported.");
 }


 @Override
 public long position (Blob pattern, long start) throws SQLException
 {
  throw DriverUtil.sqlException("position() is not supported.");
 }


 @Override
 public int setBytes (long pos, byte[] bytes) throws SQLException
 {
  throw DriverUtil.sqlException("setBytes() is not supported.");
 }

 @Override
 public int setBytes (long pos, byte[] bytes, int offset, int len) throws SQLException
 {
  throw DriverUtil.sqlException("setBytes() is not supported.");
 }

 @Override
 public OutputStream setBinaryStream (long pos) throws SQLException
 {
  throw DriverUtil.sqlException("setBinaryStream() is not supported.");
 }

 @Override
 public void truncate (long len) throws SQLException
 {
  throw DriverUtil.sqlException("truncate() is not supported.");
 }

 @Override
 public void free () throws SQLException
 {
  // nothing to do.
 }


 @Override
 public InputStream getBinaryStream (long pos, long length)
  throws SQLException
 {
  checkRange(pos, length);
  return new ByteArrayInputStream(data,
   (int) pos - 1,
   (int) length);
 }


 /**
  * Accepts a 1-based pos whose offset lies below the array length, or offset 0 for an empty array
  * because of the max with 1. It also requires offset plus len not to pass the end. With ten
  * bytes, pos 3 and len 8 gives 2 + 8 = 10 and passes, while len 9 gives 11 and throws the length
  * error.
  */
 private void checkRange (long pos, long len) throws SQLException
 {
  int offset = (int) pos - 1;

  if (offset < 0 || offset >= Math.max(data.length, 1))
  {
   throw DriverUtil.sqlException(Messages.format("{0} out of range: The '{1}' must be " +
    "between {2} and {3}.",
    "Index", "pos", new Integer(1),
    new Long(length())));
  }
  else
  {
   if ((offset + len) > data.length)
   {
    throw DriverUtil.sqlException(Messages.format("{0} out of range: The '{1}' " +
     "must be less than {2}.",
     "Length", "length",
     new Integer(data.length)));
   }
  }
 }
}
