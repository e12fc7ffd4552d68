package JalvaNix;

/**
 * Receiver of the data processed by a digest operation.
 */
interface DigestSink {

    /**
     * Every operation signals failure through CmsException except write, onError, flush,
     * setEnabled and reset.
     */
    public int read(byte[] buffer, int offset, int length) throws CmsException;

    public void process(byte[] bytes, int offset, int readNum, int fullNum, int processBlockSize) throws CmsException;

    public void write(byte[] data);

    public void onError(CmsException error);

    public void flush();

    public void setEnabled(boolean isEnabled);

    public void reset();
}
