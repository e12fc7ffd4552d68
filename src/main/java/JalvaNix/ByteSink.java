/*
 * Declares four ways to pass a sink a slice of a byte array, given by start offset and length,
 * each with a loop flag.
 */
package JalvaNix;

/**
 * Interface for writing byte[] chunks
 */
public interface ByteSink {
	public void writeFully(byte[] inbuf, int inpos, int len, boolean loop);
	public void writeChunk(byte[] inbuf, int inpos, int len, boolean loop);
	public void writeRaw(byte[] inbuf, int inpos, int len, boolean loop);
	public void writeBuffer(byte[] inbuf, int inpos, int len, boolean loop);
}
