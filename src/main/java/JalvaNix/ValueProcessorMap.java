package JalvaNix;

import java.util.HashMap;

public class ValueProcessorMap {
    private final HashMap<Long, ValueProcessor> map;

    public ValueProcessorMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public void put(int column, int sqlType, ValueProcessor processor) {
        map.put(((long) column << 32) | (sqlType & 0xffffffffL), processor);
    }

    public ValueProcessor get(int column, int sqlType) {
        return map.get(((long) column << 32) | (sqlType & 0xffffffffL));
    }
}
