package JalvaNix;

public class StateData {
    public DataBuffer stateData = new DataBuffer();
    public DataBuffer keyData = new DataBuffer();
    public DataBuffer valueData = new DataBuffer();
    public int count;
    protected boolean started;
    protected boolean complete;

    /** Takes the data of another state: in place of this one's, or, merging, after it. */
    public void copyFrom(StateData other, boolean merge) {
        if (!merge) {
            clear();
        }
        stateData.append(other.stateData.toByteArray());
        keyData.append(other.keyData.toByteArray());
        valueData.append(other.valueData.toByteArray());
        count += other.count;
        started |= other.started;
        complete = other.complete;
    }

    public void clear() {
        stateData.clear();
        keyData.clear();
        valueData.clear();
        count = 0;
        started = false;
        complete = false;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isComplete() {
        return complete;
    }
}
