package JalvaNix;

import java.util.Hashtable;

public class SettingsStore {
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    public void clear() {
        values.clear();
    }
}
