package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;

public class JsonEventParser {
    private JsonHandler handler;
    private boolean buildDom;
    private boolean validate = true;
    private HashMap<String, String> settings = new HashMap<String, String>();
    private String input;
    private Node root;
    private Node current;
    private int pos;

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
        int eq = setting.indexOf('=');
        if (eq < 0) {
            return settings.get(setting.trim().toLowerCase());
        }
        settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
        return "";
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void load(String input) throws PrefixedException {
        setInput(input);
        parse();
    }

    public void parse(char[] data, int offset, int length) throws PrefixedException {
        throw new UnsupportedOperationException();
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
