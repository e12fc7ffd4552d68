package JalvaNix;

import java.util.Hashtable;

public class CapabilitySet {
    private final Hashtable<Option, Object> values = new Hashtable<Option, Object>();

    public void set(Option option, Object value) {
        values.put(option, value);
    }

    public Object get(Option option) {
        return values.get(option);
    }
}
