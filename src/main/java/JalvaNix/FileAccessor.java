package JalvaNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAccessor {
	InputStream openInput(String base, String name, boolean text) throws IOException, ProcedureException;
	OutputStream openOutput(String base, String name, boolean text) throws IOException, ProcedureException;
	String readText(String name) throws IOException, ProcedureException;
	long getSize(String name) throws IOException, ProcedureException;
}
