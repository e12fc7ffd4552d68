package JalvaNix;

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

    public static String unescape(String value) {
        throw new UnsupportedOperationException();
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

    public static String normalizePath(String path) {
        throw new UnsupportedOperationException();
    }

    public static String resolvePath(ODataRequest request, String file) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static String resolvePath(ODataRequest request, String base, String file) {
        throw new UnsupportedOperationException();
    }

    public static String resolveHome(ODataRequest request, String file) {
        throw new UnsupportedOperationException();
    }

    public static String getHomeDir(String file) {
        throw new UnsupportedOperationException();
    }

    public static PathParts splitPath(ODataRequest request, String file) {
        throw new UnsupportedOperationException();
    }

    public static String readFile(RequestContext context, String path) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static ParsedScript loadScript(ODataRequest request, String path, String homeDir) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static ParsedScript loadSource(ODataRequest request, String file, String basePath, String originalFile)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static ParsedAttribute parseAttribute(String name, boolean caseSensitive) {
        throw new UnsupportedOperationException();
    }

    public static String normalizeKey(String key) {
        throw new UnsupportedOperationException();
    }

    public static String normalizeName(String name) {
        throw new UnsupportedOperationException();
    }
}
