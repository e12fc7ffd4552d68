package JalvaNix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class ColumnTypeTracker {
    private Hashtable<String, ColumnTypeInfo> entries = new Hashtable<String, ColumnTypeInfo>();

    public void add(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public String get(String name) {
        ColumnTypeInfo info = entries.get(name);
        return info == null ? null : info.getTypeName();
    }

    public Hashtable<String, ColumnTypeInfo> getEntries() {
        return entries;
    }

    public ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<String>(entries.keySet());
        Collections.sort(names);
        return names;
    }
}
