package JalvaNix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class JsonDocumentBuilder {
    private final LinkedHashMap<String, Object> root = new LinkedHashMap<String, Object>();
    private boolean prettyPrint;

    public void setPrettyPrint(boolean value) {
        prettyPrint = value;
    }

    public void put(String path, String value) {
        put(path, value, JsonValueMode.RAW);
    }

    // path: /json/a[2]/b; the value text is inserted verbatim
    @SuppressWarnings("unchecked")
    public void put(String path, String value, JsonValueMode mode) {
        if (path.startsWith("/json")) {
            path = path.substring(5);
        }
        Map<Object, Object> current = (Map<Object, Object>) (Map<?, ?>) root;
        Object key = null;
        int i = 0;
        while (i < path.length()) {
            char c = path.charAt(i);
            int end;
            Object next;
            if (c == '[') {
                end = path.indexOf(']', i);
                next = Integer.valueOf(path.substring(i + 1, end).trim());
                end++;
            } else {
                end = i + 1;
                while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '[') {
                    end++;
                }
                next = path.substring(i + 1, end);
            }
            if (key != null) {
                Object child = current.get(key);
                if (!(child instanceof Map)) {
                    child = next instanceof Integer ? new TreeMap<Integer, Object>() : new LinkedHashMap<String, Object>();
                    current.put(key, child);
                }
                current = (Map<Object, Object>) child;
            }
            key = next;
            i = end;
        }
        if (key != null) {
            current.put(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(root, sb, 0);
        return sb.toString();
    }

    private void write(Object node, StringBuilder sb, int depth) {
        if (!(node instanceof Map)) {
            sb.append(node);
            return;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean array = map instanceof TreeMap;
        sb.append(array ? '[' : '{');
        boolean first = true;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            newLine(sb, depth + 1);
            if (!array) {
                sb.append('"').append(e.getKey()).append("\":");
                if (prettyPrint) {
                    sb.append(' ');
                }
            }
            write(e.getValue(), sb, depth + 1);
        }
        if (!first) {
            newLine(sb, depth);
        }
        sb.append(array ? ']' : '}');
    }

    private void newLine(StringBuilder sb, int depth) {
        if (prettyPrint) {
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
        }
    }
}
