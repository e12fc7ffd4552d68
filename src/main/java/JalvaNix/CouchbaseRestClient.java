package JalvaNix;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class CouchbaseRestClient {
    protected RequestContext connection;
    protected Exception error;

    public void configure(RequestContext context) throws PrefixedException {
        this.connection = context;
        this.error = null;
    }

    protected void requireParameter(String procedure, String name) throws PrefixedException {
        if (StringUtil.isNullOrEmpty(connection.getValue(name))) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.DATA_SOURCE)
                    .code(327683)
                    .message(procedure + " requires a " + name)
                    .build());
        }
    }

    public void execute(String query, HttpEventListener listener) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void sendRequest(String method, String path, ArrayList names, ArrayList values, HttpResponseBuffer response)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public static String urlEncode(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toFlavorExpression(String flavor) {
        throw new UnsupportedOperationException();
    }

    public static String join(ArrayList<Object> path, String separator) {
        throw new UnsupportedOperationException();
    }

    public static void removeLast(ArrayList<Object> list) {
        if (!list.isEmpty()) {
            list.remove(list.size() - 1);
        }
    }

    public static String unquote(String value, boolean[] quoted) {
        boolean isQuoted = value != null && value.length() >= 2 && value.charAt(0) == '"'
                && value.charAt(value.length() - 1) == '"';
        if (quoted != null) {
            quoted[0] = isQuoted;
        }
        if (!isQuoted) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length() - 1) {
                sb.append(c);
                continue;
            }
            char e = value.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    public static void normalizeType(String name, ColumnTypeTracker tracker) {
        throw new UnsupportedOperationException();
    }
}
