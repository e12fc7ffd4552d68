/*
 * Holds one StateData record plus two DataBuffers, and exposes the record's state, key and value
 * data as byte arrays through CmsUtil.toByteArray, along with a count. mergeState copies another
 * record into this one through copyFrom, and pushInto copies this one outward. reset clears all
 * three holders and sets the count back to zero.
 */
package JalvaNix;

public class BinaryState extends MimeBase {
    private StateData state;
    private DataBuffer keys;
    private DataBuffer values;

    public BinaryState() {
        state = new StateData();
        keys = new DataBuffer();
        values = new DataBuffer();
    }

    public byte[] getStateBytes() {
        return CmsUtil.toByteArray(state.stateData);
    }

    public byte[] getKeyBytes() {
        return CmsUtil.toByteArray(state.keyData);
    }

    public byte[] getValueBytes() {
        return CmsUtil.toByteArray(state.valueData);
    }

    public int getCount() {
        return state.count;
    }

    public void setCount(int i) {
        state.count = i;
    }

    public void mergeState(StateData other, boolean flag) {
        state.copyFrom(other, flag);
    }

    public void pushInto(StateData other, boolean flag) {
        other.copyFrom(state, flag);
    }

    public void reset() {
        state.clear();
        keys.clear();
        values.clear();
        setCount(0);
    }

    /**
     * Empty only when the state is neither started nor complete, so a started but unfinished state
     * counts as neither empty nor complete.
     */
    public boolean isEmpty() {
        return !state.isStarted() && !state.isComplete();
    }

    public boolean isNotComplete() {
        return !state.isComplete();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
