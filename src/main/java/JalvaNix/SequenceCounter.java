package JalvaNix;

public abstract class SequenceCounter {
    private Object value;
    private final long startValue;
    // steps since the value last moved
    private long position;

    public SequenceCounter(long startValue) {
        this.startValue = startValue;
        this.value = Long.valueOf(startValue);
    }

    public Long getStartValue() {
        return startValue;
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
        return position;
    }

    public void restart() {
        reset();
        position = 0;
    }

    protected void onIncrement() {
        position = 0;
    }

    public void step() {
        position++;
    }
}
