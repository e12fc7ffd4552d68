package JalvaNix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class XmlEscaper {
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the XML entities and character references in the text.
     */
    public static String unescape(String value) {
        if (value == null || value.indexOf('&') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int end = c == '&' ? value.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(c);
                continue;
            }
            String entity = value.substring(i + 1, end);
            if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.matches("#[0-9]+|#x[0-9a-fA-F]+")) {
                sb.appendCodePoint(entity.charAt(1) == 'x' ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1)));
            } else {
                sb.append(c);
                continue;
            }
            i = end;
        }
        return sb.toString();
    }

    public static String encodeUri(String uri) {
        throw new UnsupportedOperationException();
    }

    public static String baseUri() {
        throw new UnsupportedOperationException();
    }

    public static String lookupName(String name) {
        throw new UnsupportedOperationException();
    }

    public static String[] splitProtocols(String protocols) {
        return protocols.trim().split("\\s*,\\s*");
    }

    /**
     * The path with '/' separators and without "." and ".." segments.
     */
    public static String normalizePath(String path) {
        return Paths.get(path.replace('\\', '/')).normalize().toString();
    }

    public static String resolvePath(ODataRequest request, String file) throws PrefixedException {
        return resolvePath(request, null, file);
    }

    /**
     * The file, relative to the base directory unless it is absolute.
     */
    public static String resolvePath(ODataRequest request, String base, String file) {
        File f = new File(file);
        return f.isAbsolute() || base == null ? f.getPath() : new File(base, file).getPath();
    }

    /**
     * Replaces '~' with the application's home directory (the working directory).
     */
    public static String resolveHome(ODataRequest request, String file) {
        return file.replace("~", System.getProperty("user.dir"));
    }

    public static String getHomeDir(String file) {
        return new File(file).getAbsoluteFile().getParent();
    }

    public static PathParts splitPath(ODataRequest request, String file) {
        return new PathParts(getHomeDir(file), file);
    }

    public static String readFile(RequestContext context, String path) throws PrefixedException {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException e) {
            throw new PrefixedException("rsb:file", "The file " + path + " could not be read. " + StringUtil.getMessage(e));
        }
    }

    /**
     * Compiles the script file at the path; null if there is no such file.
     */
    public static ParsedScript loadScript(ODataRequest request, String path, String homeDir) throws PrefixedException {
        if (!new File(path).isFile()) {
            return null;
        }
        CompiledScript script = new CompiledScript(path, homeDir);
        script.compile();
        return script;
    }

    /**
     * Compiles the product's own script (SchemaRegistry) of the file's name; null if there is none.
     */
    public static ParsedScript loadSource(ODataRequest request, String file, String basePath, String originalFile)
            throws PrefixedException {
        String text = SchemaRegistry.forCouchbase().getScript(new File(file).getName());
        if (text == null) {
            return null;
        }
        CompiledScript script = new CompiledScript(file, basePath, text);
        script.compile();
        return script;
    }

    /**
     * Parses an attribute name of the form [prefix:]local[#n|#]; '*' are wildcards. Returns null if it is invalid.
     */
    public static ParsedAttribute parseAttribute(String name, boolean caseSensitive) {
        if (name == null || (name = name.trim()).length() == 0) {
            return null;
        }
        ParsedAttribute pa = new ParsedAttribute();
        pa.displayName = name;
        String base = name;
        int hash = name.indexOf('#');
        if (hash >= 0) {
            base = name.substring(0, hash);
            String index = name.substring(hash + 1);
            pa.indexed = true;
            if (index.length() > 0) {
                if (index.length() > 9 || !index.chars().allMatch(Character::isDigit)) {
                    return null;
                }
                pa.index = Integer.parseInt(index);
            }
        }
        if (base.length() == 0) {
            return null;
        }
        base = caseSensitive ? base : normalizeName(base);
        int colon = base.indexOf(':');
        int at = base.indexOf('@');
        if (at >= 0 && colon > at) {
            colon = -1;
        }
        pa.namespace = colon < 0 ? null : base.substring(0, colon);
        pa.localName = base.substring(colon + 1);
        pa.wildcard = base.indexOf('*') >= 0;
        pa.countOnly = pa.wildcard && pa.indexed && pa.index == -1;
        pa.name = base;
        pa.key = base;
        return pa;
    }

    public static String normalizeKey(String key) {
        if (key == null || key.trim().length() == 0) {
            return null;
        }
        return key.trim().toLowerCase();
    }

    public static String normalizeName(String name) {
        return name == null ? null : name.toLowerCase();
    }
}
