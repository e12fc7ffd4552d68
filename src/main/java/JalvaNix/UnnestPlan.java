package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The UNNEST steps of a table family, by child path: each array of the family's tables, parents first.
 * The entry of "" is the document itself.
 */
public class UnnestPlan {
    public ArrayList<String> aliases = new ArrayList<String>();
    private HashMap<String, UnnestEntry> entries = new HashMap<String, UnnestEntry>();

    public UnnestPlan(TableFamilyAnalyzer analyzer, SchemaCache metadata, String flatSeparator) throws PrefixedException {
        entries.put("", entry(analyzer.getRootAlias(), "", false));
        TreeMap<String, UnnestEntry> paths = new TreeMap<String, UnnestEntry>();
        for (TableRef table : analyzer.getTables()) {
            String path = metadata.getChildPath(table.getName());
            if (StringUtil.isNullOrEmpty(path)) {
                continue;
            }
            // arrays above the table (steps marked "a" lie in an array element) are unnested under their table names
            String[] steps = metadata.getColumnPaths(table.getName());
            String parent = "";
            String level = "";
            for (int i = 0; i < steps.length; i += 2) {
                if (i > 0 && steps[i].equals("a")) {
                    if (!paths.containsKey(level)) {
                        paths.put(level, entry(analyzer.getFamilyName() + flatSeparator + level, parent, false));
                    }
                    parent = level;
                }
                level = i == 0 ? steps[i + 1] : level + flatSeparator + steps[i + 1];
            }
            paths.put(path, entry(table.getAlias(), parent, metadata.isNested(table.getName())));
        }
        aliases.addAll(paths.keySet());
        entries.putAll(paths);
    }

    private static UnnestEntry entry(String alias, String parentPath, boolean scalarValues) {
        UnnestEntry entry = new UnnestEntry();
        entry.alias = alias;
        entry.parentPath = parentPath;
        entry.scalarValues = scalarValues;
        return entry;
    }

    public UnnestEntry get(String path) {
        return entries.get(path);
    }
}
