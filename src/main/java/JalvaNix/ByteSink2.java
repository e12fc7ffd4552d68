package JalvaNix;

interface ByteSink2 {
    void write(byte[] buf, int off, int len);

    long size();
}
