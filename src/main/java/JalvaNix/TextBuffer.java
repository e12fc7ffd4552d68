package JalvaNix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TextBuffer {
    private final StringBuilder text = new StringBuilder();

    public String value() {
        return text.toString();
    }

    public void set(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
    }

    public void set(String format, Object[] args) {
        set(String.format(format, args));
    }

    public int length() {
        return text.length();
    }

    public void append(String value) {
        text.append(value);
    }

    public void append(char c) {
        text.append(c);
    }

    public void appendEncoded(String value) {
        if (value != null) {
            text.append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
        }
    }

    public boolean contains(String value) {
        return text.indexOf(value) >= 0;
    }

    public boolean matches(String value) {
        return value != null && value.contentEquals(text);
    }

    public boolean endsWith(String value) {
        return text.toString().endsWith(value);
    }

    public int indexOf(char c) {
        return text.indexOf(String.valueOf(c));
    }

    public String substring(int start) {
        return text.substring(start);
    }

    public void replace(String target, String replacement) {
        set(text.toString().replace(target, replacement));
    }

    /** Turns backslashes into slashes and folds repeated slashes in the path (after the scheme's "//", before any '?'). */
    public void normalize() {
        String value = text.toString();
        int start = value.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = value.indexOf('?') < 0 ? value.length() : value.indexOf('?');
        set(value.substring(0, start) + value.substring(start, end).replace('\\', '/').replaceAll("/{2,}", "/") + value.substring(end));
    }

    public void delete(int start, int keep) {
        text.setLength(keep);
    }

    public void clear() {
        text.setLength(0);
    }
}
