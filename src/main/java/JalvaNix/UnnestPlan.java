package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;

public class UnnestPlan {
    public ArrayList<String> aliases = new ArrayList<String>();
    private HashMap<String, UnnestEntry> entries = new HashMap<String, UnnestEntry>();

    public UnnestPlan(TableFamilyAnalyzer analyzer, SchemaCache metadata, String flatSeparator) {
        throw new UnsupportedOperationException();
    }

    public UnnestEntry get(String path) {
        return entries.get(path);
    }
}
