/*
 * Abstracts file access: opening input or output streams by base and name in text or binary mode,
 * reading a named file as text, and getting its size.
 */
package JalvaNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAccessor {
	InputStream openInput(String base, String name, boolean text) throws IOException, PrefixedException;
	OutputStream openOutput(String base, String name, boolean text) throws IOException, PrefixedException;
	String readText(String name) throws IOException, PrefixedException;
	long getSize(String name) throws IOException, PrefixedException;
}
