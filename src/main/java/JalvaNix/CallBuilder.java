package JalvaNix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

public final class CallBuilder {
    private CallBuilder() {
    }

    /**
     * The call of a procedure as text: name?param=value&amp;... (URL-encoded, parameters in name order).
     */
    public static String build(String procedureName, Hashtable<String, Object> parameters) {
        StringBuilder sb = new StringBuilder(procedureName);
        String[] names = StringUtil.sortedKeys(parameters, true);
        try {
            for (int i = 0; i < names.length; i++) {
                sb.append(i == 0 ? '?' : '&').append(URLEncoder.encode(names[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameters.get(names[i])), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
