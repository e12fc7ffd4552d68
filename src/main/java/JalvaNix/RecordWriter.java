/*
 * Extends OutputSink with writes of strings, names, labels, qualified strings, flags, boolean
 * arrays and binary data, plus startSection and endSection; every method takes a string as its
 * first argument.
 */
package JalvaNix;

public interface RecordWriter extends OutputSink {
    public void putString(String s, int i, String s1);

    public void putBooleans(String s, int i, boolean[] flags);

    public void putName(String s, int i, String s1);

    public void putLabel(String s, int i, String s1);

    public void startSection(String s);

    public void endSection(String s);

    public void putBinary(String s, long l, byte data[]);

    public void putQualifiedString(String s, int i, String s1, String s2);

    public void putFlag(String s, boolean flag);

    public void putFlags(String s, boolean flags[]);
}
