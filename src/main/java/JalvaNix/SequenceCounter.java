package JalvaNix;

public abstract class SequenceCounter {
    private Object value;

    public SequenceCounter(long startValue) {
        this.value = Long.valueOf(startValue);
    }

    protected abstract void reset();

    protected abstract SequenceCounter copy();

    public void setValue(Long value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public long getPosition() {
        throw new UnsupportedOperationException();
    }

    public void restart() {
        throw new UnsupportedOperationException();
    }

    protected void onIncrement() {
        throw new UnsupportedOperationException();
    }

    public void step() {
        throw new UnsupportedOperationException();
    }
}
