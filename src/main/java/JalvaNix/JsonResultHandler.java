package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class JsonResultHandler extends CouchbaseResultHandler {
    private RequestContext context;
    private String childSeparator;
    private boolean ignoreChildAggregates;
    private boolean flattenObjects;
    private int flattenArrays;
    private char periodsSeparator = '.';
    private boolean includeNulls;
    private ResultStreamHandler listener;
    private boolean strict;
    private boolean collectChildTables;
    private String rootPath;
    private String contentType;
    private HashMap<String, String> pathSpecs = new HashMap<String, String>();
    private Hashtable<String, PathEntry> nestedTables = new Hashtable<String, PathEntry>();

    public JsonResultHandler(RequestContext context, String childSeparator, boolean ignoreChildAggregates) {
        super(null, null, null);
        this.context = context;
        this.childSeparator = childSeparator;
        this.ignoreChildAggregates = ignoreChildAggregates;
    }

    public void setFlattenObjects(boolean flattenObjects) {
        this.flattenObjects = flattenObjects;
    }

    public void setFlattenArrays(int flattenArrays) {
        this.flattenArrays = flattenArrays;
    }

    public void setPeriodsSeparator(char periodsSeparator) {
        this.periodsSeparator = periodsSeparator;
    }

    public void setIncludeNulls(boolean includeNulls) {
        this.includeNulls = includeNulls;
    }

    public void setListener(ResultStreamHandler listener) {
        this.listener = listener;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setCollectChildTables(boolean collectChildTables) {
        this.collectChildTables = collectChildTables;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
        this.resultsKey = rootPath.startsWith("$.") ? rootPath.substring(2) : rootPath;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getValue(String column) {
        return pathSpecs.get(column);
    }

    public Hashtable<String, PathEntry> getNestedTables() {
        return nestedTables;
    }

    /**
     * One result item into one row: nested objects flattened into name.name columns, the first FlattenArrays array
     * items into name.index columns (each column's PathSpec tells the containers on its way); arrays give child tables.
     */
    @Override
    protected void handleItem(Object item) throws PrefixedException {
        Row row = new Row();
        if (item instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                flatten((String) field.getKey(), "", field.getValue(), row);
            }
            if (collectChildTables) {
                findChildTables(new ArrayList<Object>(), item);
            }
        }
        listener.handleRow(null, row.columns, row.values, row.quotedFlags());
    }

    private void flatten(String name, String pathSpec, Object value, Row row) {
        if (value instanceof Map && flattenObjects) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                flatten(name + periodsSeparator + field.getKey(), pathSpec + "{", field.getValue(), row);
            }
        } else if (value instanceof List) {
            if (!(ignoreChildAggregates && collectChildTables)) {
                column(name, pathSpec, value, row);
            }
            List<?> items = (List<?>) value;
            for (int i = 0; i < Math.min(flattenArrays, items.size()); i++) {
                flatten(name + periodsSeparator + i, pathSpec + "[", items.get(i), row);
            }
        } else if (includeNulls || !"null".equals(value)) {
            column(name, pathSpec, value, row);
        }
    }

    private void column(String name, String pathSpec, Object value, Row row) {
        pathSpecs.put(name, pathSpec);
        row.add(name, name, value);
    }

    private void findChildTables(ArrayList<Object> path, Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
                path.add(field.getKey());
                findChildTables(path, field.getValue());
                path.remove(path.size() - 1);
            }
        } else if (value instanceof List) {
            StringBuilder childPath = new StringBuilder();
            StringBuilder pathSpec = new StringBuilder();
            for (int i = 0; i < path.size(); i++) {
                if (path.get(i) instanceof Integer) {
                    pathSpec.append('[');
                } else {
                    childPath.append(i > 0 ? childSeparator : "").append(path.get(i));
                    pathSpec.append(i > 0 ? "{" : "");
                }
            }
            boolean objects = false;
            for (Object item : (List<?>) value) {
                objects |= item instanceof Map;
            }
            PathEntry old = nestedTables.get(childPath.toString());
            nestedTables.put(childPath.toString(), new PathEntry(childPath.toString(), pathSpec.toString(),
                    !objects && (old == null || old.isArray)));
            path.add(0);
            for (Object item : (List<?>) value) {
                findChildTables(path, item);
            }
            path.remove(path.size() - 1);
        }
    }
}
