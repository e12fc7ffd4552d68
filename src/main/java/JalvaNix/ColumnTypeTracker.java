package JalvaNix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class ColumnTypeTracker {
    private Hashtable<String, ColumnTypeInfo> entries = new Hashtable<String, ColumnTypeInfo>();

    public void add(String name, String value) {
        String type = detect(value);
        ColumnTypeInfo info = entries.get(name);
        if (info == null) {
            entries.put(name, new ColumnTypeInfo(type, name));
        } else if (type != null) {
            String old = info.getTypeName();
            info.setTypeName(old == null || old.equals(type) ? type : merge(old, type));
        }
    }

    private static String detect(String value) {
        if (value == null || value.equals("null")) {
            return null;
        }
        if (value.equals("true") || value.equals("false")) {
            return "boolean";
        }
        if (value.matches("-?\\d{1,18}")) {
            long n = Long.parseLong(value);
            return n == (int) n ? "integer" : "long";
        }
        if (value.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
            return "double";
        }
        if (value.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?")) {
            return "datetime";
        }
        if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return "date";
        }
        return value.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?") ? "time" : "string";
    }

    private static String merge(String a, String b) {
        String numbers = "integer,long,double";
        if (numbers.contains(a) && numbers.contains(b)) {
            return numbers.indexOf(a) > numbers.indexOf(b) ? a : b;
        }
        if ((a + b).equals("datedatetime") || (a + b).equals("datetimedate")) {
            return "datetime";
        }
        return "string";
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
