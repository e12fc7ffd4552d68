/*
 * An event sink that also takes status, error and warning reports, a level setting, raw data
 * packets and codes.
 */
package JalvaNix;

public interface TraceSink extends EventSink
{
    public void reportStatus(String str, int errCode, String message);
    public void reportError(int errCode, String message);
    public void reportWarning(int warnCode, String message);
    public void setLevel(int level);
    public void sendData(int dataType, long id, int length, byte [] packet);
    public void sendCode(int code);
}
