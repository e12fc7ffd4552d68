package JalvaNix;

public class BatchOptions {
    public int specified;
    public int enabled;

    public boolean has(int flag) {
        return (specified & flag) != 0;
    }

    public boolean isEnabled(int flag) {
        return (enabled & flag) != 0;
    }
}
