package JalvaNix;

/** Target for buffered text and byte data. */
interface BufferSink {

	/** Tries to append to the buffer; returns whether it succeeded. */
	abstract public boolean tryAppend(StringBuffer buf, String expected);

	/** Writes the given bytes under the given name. */
	abstract public void writeBytes(String fileName, byte[] encoded);
}
