/*
 * Parses and validates a form through FormParser, then writes each row that buildResultRows
 * returns into the context as the current result row. collectKeys stores the pKey value of each
 * schema child-table row in availableTables, which execute then hands to buildResultRows, so keys
 * must be collected before execute to be seen. Two static helpers find a valid insert or upsert
 * target table and pick a thread count for it.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ParallelInsertWorker extends BaseProcedure implements SchemaSource, ViewProvider {
    private String pKey;
    private ArrayList<String> childTables;
    private int commitPosition;
    private List<Argument> viewDefinition;
    private HashMap<String, String> availableTables;

    public ParallelInsertWorker(String pKey, ArrayList<String> childTables, int commitPosition, List<Argument> viewDefinition) {
        this.pKey = pKey;
        this.childTables = childTables;
        this.commitPosition = commitPosition;
        this.viewDefinition = viewDefinition;
        this.availableTables = new HashMap<>();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        initialize(context, context.getDescriptor());
        FormParser responseDocument = new FormParser(this.connection, this);
        // Any parse or validation failure, except one whose message contains unable to parse form,
        // is kept as text and passed to buildResultRows instead of being thrown.
        String exception = null;
        try {
            responseDocument.parse(true);
            responseDocument.validate(true);
        } catch (Exception ex) {
            exception = StringUtil.getMessage(ex);
            if (StringUtil.contains(exception, "unable to parse form", true)) {
                throw ErrorWrapper.wrap(ex, new ErrorDetails(ErrorCategory.DATA_SOURCE, 0, exception));
            }
        }
        HashMap<String, Integer> columns = new HashMap<>();
        for (int i = 0; i < this.viewDefinition.size(); i++) {
            // Names are lowercased and mapped to their position; if two names match after
            // lowercasing, the later position wins.
            columns.put("" + this.viewDefinition.get(i).getName().toLowerCase(), Integer.valueOf(i));
        }
        // Each row vector fills the current context row, which is marked active and given the same
        // name-to-index map before being committed.
        for (Vector v : buildResultRows(true, this.childTables, this.commitPosition, this.availableTables, exception)) {
            ColumnDescriptor resultItem = context.getCurrentRow();
            resultItem.setActive(true);
            resultItem.setColumnIndexes(columns);
            resultItem.setValues(v);
            context.commitColumn();
        }
    }

    @Override
    public void collectKeys() throws Exception {
        ResultStreamHandler streamHandler = new ResultStreamHandler();
        for (ColumnDescriptor resultItem : this.context.execute(streamHandler, this.options)) {
            if (isSchemaChildTable(resultItem)) {
                String key = resultItem.getValue(this.pKey);
                // Each key maps to itself, so repeated keys collapse into one entry.
                this.availableTables.put(key, key);
            }
        }
    }

    @Override
    public List<ColumnDescriptor> getResults() throws Exception {
        return null;
    }

    public static TableRef findInsertTarget(SqlStatement cn) {
        InsertStatement insert = cn.getInsert();
        // The upsert is used when there is no insert; null means neither has a target, or the
        // target's table name fails the validity check.
        if (insert == null) {
            insert = cn.getUpsert();
        }
        if (insert == null || insert.getTarget() == null) {
            return null;
        }
        TableRef t = insert.getTarget().getTable();
        if (!TableNames.isValid(t.getName())) {
            return null;
        }
        return t;
    }

    public static int resolveThreadCount(ConnectionInfo info, TableRef t) {
        int maxThreads;
        int resolvedThreads;
        if (ConfigParser.isSingleThreaded(info)) {
            maxThreads = 1;
        } else {
            maxThreads = info.getInt("MaxThreads", 5);
        }
        TableLoader loader = info.getTableLoader();
        try {
            // Counts the entries listed for the table. -1 means none, fewer than the thread limit,
            // or a failed listing. With the default limit of 5, 3 entries give -1 and 7 give 5.
            TableCursor it = loader.list(t);
            int n = 0;
            while (it.next()) {
                n++;
            }
            if (n == 0) {
                return -1;
            }
            if (n < maxThreads) {
                resolvedThreads = -1;
            } else {
                resolvedThreads = maxThreads;
            }
            return resolvedThreads;
        } catch (Exception ex) {
            return -1;
        }
    }
}
