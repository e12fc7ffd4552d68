/*
 * Declares a sink that takes byte array slices and reports a long size.
 */
package JalvaNix;

interface SizedByteSink {
    void write(byte[] buf, int off, int len);

    long size();
}
