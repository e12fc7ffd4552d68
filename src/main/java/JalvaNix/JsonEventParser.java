package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonEventParser {
    private JsonHandler handler;
    private boolean buildDom;
    private boolean validate = true;
    private HashMap<String, String> settings = new HashMap<String, String>();
    private String input;
    private Node root;
    private Node current;
    private int pos;
    private final StringBuilder token = new StringBuilder();
    private int tokenState; // 0 between tokens, 1 in a string, 2 after a backslash in a string, 3 in a literal
    private final StringBuilder containers = new StringBuilder();
    private final ArrayList<String> keys = new ArrayList<String>();
    private boolean expectKey;

    private static class Node {
        String name;
        Node parent;
        ArrayList<Node> children = new ArrayList<Node>();
        int start;
        int end;
    }

    public void setHandler(JsonHandler handler) {
        this.handler = handler;
    }

    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String config(String setting) {
        return StringUtil.config(settings, setting);
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void load(String input) throws PrefixedException {
        setInput(input);
        parse();
    }

    public void parse(char[] data, int offset, int length) throws PrefixedException {
        boolean brackets = StringUtil.toBoolean(settings.get("fireeventsonbrackets"), false);
        for (int i = offset; i < offset + length; i++) {
            char c = data[i];
            if (tokenState == 1 || tokenState == 2) {
                token.append(c);
                tokenState = tokenState == 2 ? 1 : c == '\\' ? 2 : c == '"' ? 0 : 1;
                if (tokenState == 0) {
                    onToken(token.toString());
                }
                continue;
            }
            if (tokenState == 3 && ",:]} \t\r\n".indexOf(c) < 0) {
                token.append(c);
                continue;
            } else if (tokenState == 3) {
                tokenState = 0;
                onToken(token.toString());
            }
            if (c == '{' || c == '[') {
                if (brackets) {
                    handler.onString(String.valueOf(c));
                }
                containers.append(c);
                expectKey = c == '{';
            } else if (c == '}' || c == ']') {
                int last = containers.length() - 1;
                if (last < 0 || containers.charAt(last) != (c == '}' ? '{' : '[')) {
                    throw new PrefixedException("JSON", "Invalid JSON markup: unexpected '" + c + "'");
                }
                containers.setLength(last);
                if (brackets) {
                    handler.onClose(String.valueOf(c));
                }
                endValue();
            } else if (c == ',') {
                expectKey = inObject();
            } else if (c != ':' && !Character.isWhitespace(c)) {
                token.setLength(0);
                token.append(c);
                tokenState = c == '"' ? 1 : 3;
            }
        }
    }

    private boolean inObject() {
        return containers.length() > 0 && containers.charAt(containers.length() - 1) == '{';
    }

    private void onToken(String text) {
        if (expectKey && inObject()) {
            expectKey = false;
            keys.add(CouchbaseRestClient.unquote(text, null));
            handler.onString(keys.get(keys.size() - 1));
        } else {
            handler.onValue(text);
            endValue();
        }
    }

    private void endValue() {
        if (inObject() && !keys.isEmpty()) {
            handler.onClose(keys.remove(keys.size() - 1));
        }
    }

    /**
     * Builds values from the events fired with FireEventsOnBrackets: objects as LinkedHashMap, arrays as ArrayList,
     * other values as their JSON text.
     */
    public static class ValueBuilder implements JsonHandler {
        protected final ArrayList<Object> open = new ArrayList<Object>();
        protected final ArrayList<String> names = new ArrayList<String>();
        protected Object result;

        /** The value of a JSON text, built as above. */
        public static Object parse(String json) throws PrefixedException {
            JsonEventParser parser = new JsonEventParser();
            ValueBuilder builder = new ValueBuilder();
            parser.setHandler(builder);
            parser.config("FireEventsOnBrackets=True");
            char[] chars = (json + "\n").toCharArray();
            parser.parse(chars, 0, chars.length);
            return builder.result;
        }

        @Override
        public void onString(String text) {
            if (text.equals("{")) {
                open.add(new LinkedHashMap<String, Object>());
            } else if (text.equals("[")) {
                open.add(new ArrayList<Object>());
            } else {
                names.add(text);
            }
        }

        @Override
        public void onValue(String text) {
            add(text);
        }

        @Override
        public void onClose(String text) {
            if (text.equals("}") || text.equals("]")) {
                add(open.remove(open.size() - 1));
            } else {
                names.remove(names.size() - 1);
            }
        }

        @SuppressWarnings("unchecked")
        protected void add(Object value) {
            Object parent = open.isEmpty() ? null : open.get(open.size() - 1);
            if (parent instanceof Map) {
                ((Map<String, Object>) parent).put(names.get(names.size() - 1), value);
            } else if (parent instanceof List) {
                ((List<Object>) parent).add(value);
            } else {
                result = value;
            }
        }

        public static String toJson(Object value) {
            StringBuilder sb = new StringBuilder();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sb.length() == 0 ? "{" : ",").append('"').append(JsonEscaper.escape((String) e.getKey()))
                            .append("\":").append(toJson(e.getValue()));
                }
                return sb.length() == 0 ? "{}" : sb.append('}').toString();
            }
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    sb.append(sb.length() == 0 ? "[" : ",").append(toJson(item));
                }
                return sb.length() == 0 ? "[]" : sb.append(']').toString();
            }
            return (String) value;
        }
    }

    public void parse() throws PrefixedException {
        pos = 0;
        root = new Node();
        root.name = "json";
        skipSpace();
        parseValue(root);
        current = root;
    }

    public void reset() {
        current = root;
    }

    public void setPath(String path) throws PrefixedException {
        Node node = resolve(path);
        if (node == null) {
            throw new PrefixedException("JSON", "Invalid path: " + path);
        }
        current = node;
    }

    public boolean hasPath(String path) {
        return resolve(path) != null;
    }

    public int getChildCount() {
        return current == null ? 0 : current.children.size();
    }

    public String getValue() {
        return current == null ? null : input.substring(current.start, current.end);
    }

    private Node resolve(String path) {
        if (root == null || path == null) {
            return null;
        }
        Node node = current;
        String rest = path;
        if (rest.startsWith("/")) {
            String[] parts = rest.substring(1).split("/", 2);
            if (!parts[0].equals(root.name)) {
                return null;
            }
            node = root;
            rest = parts.length > 1 ? parts[1] : "";
        }
        for (String part : rest.split("/")) {
            if (node == null) {
                return null;
            }
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                node = node.parent;
            } else if (part.startsWith("[") && part.endsWith("]")) {
                int idx = StringUtil.toInt(part.substring(1, part.length() - 1), 0) - 1;
                node = idx >= 0 && idx < node.children.size() ? node.children.get(idx) : null;
            } else {
                Node found = null;
                for (Node child : node.children) {
                    if (part.equals(child.name)) {
                        found = child;
                        break;
                    }
                }
                node = found;
            }
        }
        return node;
    }

    private void parseValue(Node node) throws PrefixedException {
        node.start = pos;
        char c = peek();
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            pos++;
            skipSpace();
            if (peek() == close) {
                pos++;
            } else {
                while (true) {
                    Node child = new Node();
                    child.parent = node;
                    if (c == '{') {
                        int s = pos;
                        skipString();
                        child.name = StringUtil.unquote(input.substring(s, pos), false);
                        skipSpace();
                        expect(':');
                        skipSpace();
                    }
                    parseValue(child);
                    node.children.add(child);
                    skipSpace();
                    if (peek() == ',') {
                        pos++;
                        skipSpace();
                        continue;
                    }
                    expect(close);
                    break;
                }
            }
        } else if (c == '"') {
            skipString();
        } else {
            while (pos < input.length() && ",}] \t\r\n".indexOf(input.charAt(pos)) < 0) {
                pos++;
            }
            if (pos == node.start) {
                throw new PrefixedException("JSON", "Invalid JSON markup at position " + pos);
            }
        }
        node.end = pos;
    }

    private void skipString() throws PrefixedException {
        expect('"');
        while (pos < input.length() && input.charAt(pos) != '"') {
            pos += input.charAt(pos) == '\\' ? 2 : 1;
        }
        expect('"');
    }

    private char peek() throws PrefixedException {
        if (pos >= input.length()) {
            throw new PrefixedException("JSON", "Unexpected end of JSON markup");
        }
        return input.charAt(pos);
    }

    private void expect(char c) throws PrefixedException {
        if (peek() != c) {
            throw new PrefixedException("JSON", "Invalid JSON markup: expected '" + c + "' at position " + pos);
        }
        pos++;
    }

    private void skipSpace() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
    }
}
