package JalvaNix;

import java.util.ArrayList;

public class JsonNode {
    private JsonNodeType type;
    private String name;
    private String value;
    private JsonNodeType childType;
    private Object tag;
    private boolean named;
    private JsonNode parent;
    private ArrayList<JsonNode> children = new ArrayList<JsonNode>();

    public JsonNode(JsonNodeType type, String name) {
        this(type, name, null);
    }

    public JsonNode(JsonNodeType type, String name, String value) {
        this(type, name, value, JsonNodeType.NONE, null, name != null && name.length() > 0);
    }

    public JsonNode(JsonNodeType type, String name, String value, JsonNodeType childType, Object tag, boolean named) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.childType = childType;
        this.tag = tag;
        this.named = named;
    }

    public JsonNodeType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public JsonNode getParent() {
        return parent;
    }

    public void setParent(JsonNode parent) {
        this.parent = parent;
    }

    public void addChild(JsonNode child) {
        children.add(child);
    }

    public void complete() throws PrefixedException {
        for (JsonNode child : children) {
            child.complete();
        }
    }

    public void write(String indent, StringBuilder out, boolean pretty) {
        if (type == JsonNodeType.VALUE) {
            out.append(value == null ? "null" : value);
            return;
        }
        boolean array = type == JsonNodeType.ARRAY;
        out.append(array ? '[' : '{');
        String inner = pretty ? indent + "  " : indent;
        for (int i = 0; i < children.size(); i++) {
            JsonNode child = children.get(i);
            if (i > 0) {
                out.append(',');
            }
            if (pretty) {
                out.append('\n').append(inner);
            }
            if (!array && child.name != null) {
                out.append('"').append(StringUtil.quoteJson(child.name)).append("\":");
                if (pretty) {
                    out.append(' ');
                }
            }
            child.write(inner, out, pretty);
        }
        if (pretty && !children.isEmpty()) {
            out.append('\n').append(indent);
        }
        out.append(array ? ']' : '}');
    }
}
