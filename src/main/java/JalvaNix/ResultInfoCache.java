package JalvaNix;

import java.util.Set;
import java.util.TreeSet;

/**
 * The connection's local cache of result information tables (LastResultInfo).
 */
public class ResultInfoCache {
    private final Set<String> tables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public boolean contains(String tableName) throws Exception {
        return tables.contains(tableName);
    }

    public void create() throws Exception {
        tables.add("LastResultInfo");
    }
}
