/*
 * Logging contract: a call that takes a numeric scope, five severity levels, flush and close.
 */
package JalvaNix;

public interface TextLogger {	
	void log(int scope, String msg);

	void debug(String message);
	void info(String message);
	void warn(String message);
	void error(String message);
	void fatal(String message);

	void flush();
	
	void close();
}
