package JalvaNix;

/*
 * A byte buffer together with a position and a flags value.
 */

class ByteChunk {

    public byte data[] = null;
    public long position = 0;
    public int flags = 0;


    /**
     * Stores the given array itself. position and flags start at 0.
     */
    ByteChunk(byte[] input) {
        this.data = input;
    }

}
