package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JsonRowReader {
    private final RequestContext context;
    private OptionsAware handler;
    private boolean rowMode;
    private boolean strict = true;
    private String path = "/";
    private String input;

    public JsonRowReader(RequestContext context) {
        this.context = context;
    }

    public void setHandler(OptionsAware handler) {
        this.handler = handler;
    }

    public void setRowMode(boolean rowMode) {
        this.rowMode = rowMode;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void read() throws PrefixedException {
        Object value = JsonEventParser.ValueBuilder.parse(input);
        for (String part : StringUtil.split(path, '/')) {
            if (part.length() > 0) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
        }
        if (value == null && strict) {
            throw new PrefixedException("JSON", "Invalid path: " + path);
        }
        List<?> items = value instanceof List ? (List<?>) value : value == null ? new ArrayList<Object>() : Arrays.asList(value);
        for (Object item : items) {
            ColumnDescriptor row = context.getCurrentRow();
            if (rowMode && item instanceof Map) {
                for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                    row.set((String) field.getKey(), text(field.getValue()));
                }
            } else {
                row.set("json", text(item));
            }
            handler.finish(context);
            row.remove("*");
        }
    }

    private static String text(Object value) {
        String json = JsonEventParser.ValueBuilder.toJson(value);
        return json.equals("null") ? null : CouchbaseRestClient.unquote(json, null);
    }
}
