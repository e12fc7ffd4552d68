/*
 * Holds two arguments together with a bit mask of flags.
 */
package JalvaNix;

class BitFlagPair {
    public Argument first;
    public Argument second;
    public int flags;

    public BitFlagPair(Argument first, Argument second, int flags) {
        this.first = first;
        this.second = second;
        this.flags = flags;
    }

    /**
     * True when the two masks share a set bit. For example, flags 6 and flag 2 give 2.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) > 0;
    }
}
