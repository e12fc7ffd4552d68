package JalvaNix;

import java.util.HashMap;
import java.util.Hashtable;

public class JsonResultHandler {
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

    public void write(char[] data, int offset, int length) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void flush() throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
