package JalvaNix;

public class StateData {
    public DataBuffer stateData = new DataBuffer();
    public DataBuffer keyData = new DataBuffer();
    public DataBuffer valueData = new DataBuffer();
    public int count;
    protected boolean started;
    protected boolean complete;

    public void copyFrom(StateData other, boolean merge) {
        throw new UnsupportedOperationException();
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
