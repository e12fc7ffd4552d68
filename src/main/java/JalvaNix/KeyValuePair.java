package JalvaNix;

public class KeyValuePair {
    protected final Object key;
    protected final Object value;
    protected int mode;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
