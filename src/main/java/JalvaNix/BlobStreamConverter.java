/*
 * Turns a JDBC Blob into its binary stream. Null stays null, other values pass through unchanged,
 * and any failure while reading the stream is rethrown as a PrefixedException.
 */
package JalvaNix;

import java.sql.Blob;

/**
 * Handles incoming BLOB objects
 */
class BlobStreamConverter implements ValueProcessor {
	
	@Override
	public Object process(Object source, ConversionOptions cntx) throws Exception {
		Object result = null;
		if (null == source) {
			return null;
		}
		
		try
		{
			if (source instanceof Blob) {
				Blob r= (Blob) source;
				result = r.getBinaryStream();
			}
			else {
				result = source;
			}
		}
		catch (Exception e) {
			throw new PrefixedException("Blob2BinaryStreamCast", e.getMessage());
		}
		
		
		return result;
	}
}
