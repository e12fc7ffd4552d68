package JalvaNix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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
        boolean analytics = StringUtil.equalsIgnoreCase(connection.getValue("CouchbaseService"), "Analytics");
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        names.add("statement");
        values.add(query);
        if (StringUtil.toBoolean(connection.getValue("ServerSupportsPretty"), false)) {
            names.add("pretty");
            values.add("false");
        }
        String[][] fields = { { "QueryExecutionTimeout", "timeout" }, { "transactionid", "txid" },
                { "transactionseq", "txstmtnum" }, { "transactionimplicit", "tximplicit" },
                { "TransactionTimeout", "txtimeout" }, { "TransactionDurability", "durability_level" } };
        for (String[] field : fields) {
            String value = connection.getValue(field[0]);
            if (!StringUtil.isNullOrEmpty(value) && !value.equals("none") && !value.startsWith("-")) {
                names.add(field[1]);
                values.add(field[1].contains("timeout") && value.matches("\\d+") ? value + "s" : value);
            }
        }
        send("POST", analytics ? "AnalyticsPort" : "N1QLPort", analytics ? "/analytics/service" : "/query/service",
                names, values, listener, null);
        if (error != null) {
            throw ErrorWrapper.wrap(error, ErrorCategory.HTTP);
        }
    }

    public void sendRequest(String method, String path, ArrayList names, ArrayList values, HttpResponseBuffer response)
            throws PrefixedException {
        send(method, "WebConsolePort", path, names, values, null, response);
    }

    // A JSON body, and the port of the service it goes to (the search service), in place of a form
    private String json;
    private int jsonPort;

    public void sendJson(String method, int port, String path, String body, HttpResponseBuffer response)
            throws PrefixedException {
        json = body;
        jsonPort = port;
        try {
            send(method, "WebConsolePort", path, null, null, null, response);
        } finally {
            json = null;
        }
    }

    private void send(String method, String portName, String path, List names, List values,
            HttpEventListener listener, HttpResponseBuffer response) throws PrefixedException {
        boolean ssl = StringUtil.toBoolean(connection.getValue("UseSSL"), false);
        int port = portName.equals("N1QLPort") ? 8093 : portName.equals("AnalyticsPort") ? 8095 : 8091;
        port = StringUtil.toInt(connection.getValue(portName), ssl ? port + 10000 : port);
        port = json != null ? jsonPort : port;
        String server = connection.getValue("Server");
        StringBuilder form = new StringBuilder();
        for (int i = 0; names != null && i < names.size(); i++) {
            form.append(i > 0 ? "&" : "").append(urlEncode((String) names.get(i))).append('=')
                    .append(urlEncode((String) values.get(i)));
        }
        try {
            String url = (server.contains("://") ? server : (ssl ? "https://" : "http://") + server) + ":" + port + path;
            boolean inUrl = method.equals("GET") || method.equals("DELETE");
            URL target = new URL(inUrl && form.length() > 0 ? url + "?" + form : url);
            // the socket of the key-value bootstrap: SSLServerCert and the firewall settings apply here as well
            boolean https = target.getProtocol().equals("https");
            TcpClient http = new TcpClient(target.getHost(), target.getPort());
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            http.setDataHandler((data, offset, length) -> {
                answer.write(data, offset, length);
                return true;
            });
            http.setTimeout(StringUtil.toInt(connection.getValue("Timeout"), 60));
            ClusterConnection.configure(http, https, connection::getValue);
            http.setConnected(true);
            if (https) {
                http.startSsl();
            }
            StringBuilder head = new StringBuilder(method + " " + target.getFile() + " HTTP/1.0\r\nHost: "
                    + target.getAuthority() + "\r\n");
            String user = connection.getValue("User");
            if (!StringUtil.isNullOrEmpty(user)) {
                String credentials = user + ":" + StringUtil.defaultIfNull(connection.getValue("Password"), "");
                head.append("Authorization: Basic " + Base64.getEncoder().encodeToString(StringUtil.getBytes(credentials)) + "\r\n");
            }
            byte[] content = StringUtil.getBytes(inUrl ? "" : json != null ? json : form.toString());
            if (!inUrl) {
                head.append("Content-Type: " + (json != null ? "application/json" : "application/x-www-form-urlencoded")
                        + "\r\nContent-Length: " + content.length + "\r\n");
            }
            http.send(StringUtil.getBytes(head + "\r\n"));
            http.send(content);
            // HTTP/1.0: the answer ends when the server closes the connection
            while (http.isConnected()) {
                http.doEvents();
            }
            byte[] bytes = answer.toByteArray();
            String all = new String(bytes, StandardCharsets.ISO_8859_1);
            int end = all.indexOf("\r\n\r\n");
            if (end < 0) {
                throw new IOException("Unexpected end of file from server");
            }
            String[] lines = all.substring(0, end).split("\r\n");
            String[] statusLine = lines[0].split(" ", 3);
            int status = Integer.parseInt(statusLine[1]);
            String message = statusLine.length > 2 ? statusLine[2] : "";
            for (int i = 1; listener != null && i < lines.length; i++) {
                listener.onHeader(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1).trim());
            }
            if (listener != null && bytes.length > end + 4) {
                listener.onData(1, bytes, end + 4, bytes.length - end - 4);
            }
            String text = listener != null ? "" : new String(bytes, end + 4, bytes.length - end - 4, StandardCharsets.UTF_8);
            if (status >= 300 && listener != null) {
                listener.onError(status, message);
            } else if (status >= 300) {
                throw new PrefixedException("" + status, message + ": " + text.trim());
            } else if (response != null) {
                response.write(text);
            }
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, ErrorCategory.HTTP);
        }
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
        return urlEncode(flavor);
    }

    public static String join(ArrayList<Object> path, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            sb.append(i > 0 ? separator : "").append(path.get(i));
        }
        return sb.toString();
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
        ColumnTypeInfo info = tracker.getEntries().get(name);
        if (info != null && "boolean,integer,long,double".contains(String.valueOf(info.getTypeName()))) {
            info.setTypeName("string");
        }
    }
}
