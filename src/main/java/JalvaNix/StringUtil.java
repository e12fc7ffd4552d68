package JalvaNix;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public final class StringUtil {
    public static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return TextUtil.matchesIgnoringCase(a, b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s != null && suffix != null && s.length() >= suffix.length()
                && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean matchesNameAt(String name, int offset, String other, int stripLevel) {
        if (name == null || other == null) {
            return false;
        }
        return equalsIgnoreCase(name.substring(Math.min(offset, name.length())),
                other.substring(Math.min(stripLevel, other.length())));
    }

    public static String defaultIfNull(String s, String def) {
        return s == null ? def : s;
    }

    public static String defaultIfEmpty(String s, String def) {
        return isNullOrEmpty(s) ? def : s;
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean toBoolean(String s, boolean def) {
        if (isBlank(s)) {
            return def;
        }
        String v = s.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1")) {
            return true;
        }
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0")) {
            return false;
        }
        return def;
    }

    public static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double toDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double toDouble(String s, double def, NumberFormat format) {
        try {
            return s == null ? def : format.parse(s.trim()).doubleValue();
        } catch (java.text.ParseException e) {
            return def;
        }
    }

    public static boolean isNumeric(String s) {
        if (isNullOrEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAlphanumeric(char c) {
        return Character.isLetterOrDigit(c);
    }

    public static String valueOf(int i) {
        return String.valueOf(i);
    }

    public static String booleanToString(boolean b) {
        return b ? "true" : "false";
    }

    public static String formatCode(int code) {
        return "0x" + Integer.toHexString(code);
    }

    public static String formatValue(String s) {
        return s == null ? "" : s;
    }

    public static String decimalToString(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    public static String encodeCharCode(int c) {
        return "_x" + String.format("%04X", c) + "_";
    }

    public static String getMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        String msg = e.getMessage();
        return msg == null ? e.toString() : msg;
    }

    public static String stackTraceOf(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getClassName(Object o) {
        return o == null ? null : o.getClass().getSimpleName();
    }

    public static Enumeration<String> keys(Map<String, ?> map) {
        return Collections.enumeration(map == null ? new ArrayList<String>() : new ArrayList<String>(map.keySet()));
    }

    public static String[] sortedKeys(Map<String, ?> map, boolean sort) {
        String[] keys = map.keySet().toArray(new String[0]);
        if (sort) {
            Arrays.sort(keys);
        }
        return keys;
    }

    public static String[] sortedCopy(String[] values, boolean ignoreCase) {
        String[] copy = values.clone();
        Arrays.sort(copy, ignoreCase ? String.CASE_INSENSITIVE_ORDER : null);
        return copy;
    }

    public static ArrayList<String> toList(String[] values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    public static String join(String separator, String[] values) {
        return String.join(separator, values);
    }

    public static String join(String separator, Collection<String> values) {
        return String.join(separator, values);
    }

    public static String[] split(String s, char separator) {
        return split(s, String.valueOf(separator), false);
    }

    public static String[] split(String s, String separator) {
        return split(s, separator, false);
    }

    public static String[] split(String s, String separator, boolean trim) {
        if (s == null) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while (separator.length() > 0 && (idx = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.add(s.substring(start));
        if (trim) {
            for (int i = 0; i < parts.size(); i++) {
                parts.set(i, parts.get(i).trim());
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    public static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (equalsIgnoreCase(v, value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matches(String value, String pattern) {
        if (value == null || pattern == null) {
            return value == pattern;
        }
        if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
            return value.equalsIgnoreCase(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE
                | java.util.regex.Pattern.DOTALL).matcher(value).matches();
    }

    /** A "name=value" setting into the map (names in lower case), or the value of a "name" setting from it. */
    public static String config(Map<String, String> settings, String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            return settings.get(setting.trim().toLowerCase());
        }
        settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
        return "";
    }

    public static String escape(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public static String escape(String s, boolean quotes) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || (quotes && (c == '"' || c == '\''))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String quote(String s) {
        return quote(s, true);
    }

    public static String quote(String s, boolean escape) {
        if (s == null) {
            return null;
        }
        return "\"" + (escape ? quoteJson(s) : s) + "\"";
    }

    public static String unquote(String s, boolean trim) {
        if (s == null) {
            return null;
        }
        String v = trim ? s.trim() : s;
        if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'') && v.charAt(v.length() - 1) == v.charAt(0)) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    public static String quoteLiteral(String s) {
        return quoteLiteral(s, true);
    }

    public static String quoteLiteral(String s, boolean escape) {
        if (s == null) {
            return null;
        }
        return "'" + (escape ? s.replace("'", "''") : s) + "'";
    }

    public static String quoteJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public static String backtick(String s, boolean escape) {
        return "`" + (escape ? s.replace("`", "``") : s) + "`";
    }

    public static void appendQuoted(String s, boolean escape, StringBuilder sb) {
        sb.append(quote(s, escape));
    }

    // Appends a document key as a string literal
    public static void appendIdentifier(String s, boolean escape, StringBuilder sb) {
        sb.append(quote(s, escape));
    }

    public static String toIdentifier(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    public static String normalizePath(String path) {
        return path == null ? null : new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    public static String combinePath(String dir, String name) {
        if (isNullOrEmpty(dir)) {
            return name;
        }
        return new File(dir, name).getPath();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean directoryExists(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static byte[] getBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static String fromUtf8(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
