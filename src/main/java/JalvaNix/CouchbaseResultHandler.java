package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CouchbaseResultHandler extends JsonEventParser.ValueBuilder {
    private ResultStreamHandler owner;
    private String documentAttribute;
    private HashMap<String, String> columnNameMap;
    private final JsonEventParser parser = new JsonEventParser();
    protected String resultsKey = "results";
    private PrefixedException failure;
    // one column layout for all rows: a row without some field lines up with the others (rows share it in a page)
    private final HashMap<String, Integer> columns = new HashMap<String, Integer>();

    public CouchbaseResultHandler(ResultStreamHandler owner, String documentAttribute, HashMap<String, String> columnNameMap) {
        this.owner = owner;
        this.documentAttribute = documentAttribute;
        this.columnNameMap = columnNameMap;
        parser.setHandler(this);
        parser.config("FireEventsOnBrackets=True");
    }

    public void write(char[] data, int offset, int length) throws PrefixedException {
        parser.parse(data, offset, length);
        if (failure != null) {
            PrefixedException e = failure;
            failure = null;
            throw e;
        }
    }

    public void flush() throws PrefixedException {
    }

    @Override
    protected void add(Object value) {
        if (open.size() == 2 && names.size() == 1 && open.get(1) instanceof List) {
            try {
                if (names.get(0).equals(resultsKey)) {
                    handleItem(value);
                    return;
                }
                if (names.get(0).equals("errors") && value instanceof Map) {
                    Map<?, ?> error = (Map<?, ?>) value;
                    throw new PrefixedException(CouchbaseRestClient.unquote((String) error.get("code"), null),
                            CouchbaseRestClient.unquote((String) error.get("msg"), null));
                }
            } catch (PrefixedException e) {
                if (failure == null) {
                    failure = e;
                }
                return;
            }
        }
        super.add(value);
    }

    /**
     * One result item into one row: a column per member, named in lower case (or by the column name map), and in
     * document mode the whole item under the document attribute.
     */
    protected void handleItem(Object item) throws PrefixedException {
        Row row = new Row(columns);
        if (item instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                String name = (String) field.getKey();
                row.add(columnNameMap != null && columnNameMap.containsKey(name) ? columnNameMap.get(name) : name.toLowerCase(),
                        name, field.getValue());
            }
        }
        if (documentAttribute != null && !row.names.containsKey(documentAttribute.toLowerCase())) {
            row.add(documentAttribute.toLowerCase(), documentAttribute, toJson(item));
        }
        row.values.setSize(columns.size());
        owner.handleRow(row.names, row.columns, row.values, row.quotedFlags());
    }

    protected static class Row {
        HashMap<String, String> names = new HashMap<String, String>();
        HashMap<String, Integer> columns;
        Vector<String> values = new Vector<String>();
        ArrayList<Boolean> quoted = new ArrayList<Boolean>();

        Row() {
            this(new HashMap<String, Integer>());
        }

        Row(HashMap<String, Integer> columns) {
            this.columns = columns;
        }

        void add(String column, String name, Object value) {
            if (names.containsKey(column)) {
                return;
            }
            boolean[] q = new boolean[1];
            String json = toJson(value);
            if (!columns.containsKey(column)) {
                columns.put(column, columns.size());
            }
            int at = columns.get(column);
            if (values.size() <= at) {
                values.setSize(at + 1);
            }
            names.put(column, name);
            values.set(at, json.equals("null") ? null : CouchbaseRestClient.unquote(json, q));
            if (q[0]) {
                while (quoted.size() <= at) {
                    quoted.add(false);
                }
                quoted.set(at, true);
            }
        }

        boolean[] quotedFlags() {
            boolean[] flags = new boolean[values.size()];
            for (int i = 0; i < quoted.size(); i++) {
                flags[i] = quoted.get(i);
            }
            return flags;
        }
    }
}
