package JalvaNix;

class BitFlagPair {
    public Column first;
    public Column second;
    public int flags;

    public BitFlagPair(Column first, Column second, int flags) {
        this.first = first;
        this.second = second;
        this.flags = flags;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) > 0;
    }
}
