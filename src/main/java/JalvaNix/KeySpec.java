package JalvaNix;

public class KeySpec {
    public final int minBits;
    public final int maxBits;
    public final int stepBits;

    public KeySpec(int minBits, int maxBits, int stepBits) {
        this.minBits = minBits;
        this.maxBits = maxBits;
        this.stepBits = stepBits;
    }
}
