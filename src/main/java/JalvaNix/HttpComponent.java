package JalvaNix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class HttpComponent extends ComponentBase {
    public static class TransferCounter {
        long total;

        public int percent(long bytes) {
            return total > 0 ? (int) (bytes * 100 / total) : 0;
        }
    }

    // method codes taken by send and receive; the first seven are those HttpURLConnection knows
    static final String[] METHODS = {"POST", "GET", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE",
            "PROPFIND", "PROPPATCH", "MKCOL", "LOCK", "UNLOCK", "COPY", "MOVE"};
    static final int PROPFIND = 7, PROPPATCH = 8, LOCK = 10;

    protected final Object owner;
    protected final Object stateLock = new Object();
    protected InputStream sourceStream;
    protected OutputStream targetStream;
    protected Object innerRequest;
    protected TransferCounter[] transferCounters = { new TransferCounter(), new TransferCounter() };
    protected TextBuffer homeDirectory = new TextBuffer();
    protected Vector queryParameters = new Vector();
    protected boolean keepAlive;
    protected JsonEventParser jsonReader = new JsonEventParser();
    protected Vector requestHeaders = new Vector();
    private String url = "";
    private byte[] body = EMPTY_BYTES;
    private boolean encodeUrl;
    private String statusLine = "";
    private boolean connected;
    private int state;
    private String lastError = "";
    private String displayName = "";
    private String createdDate = "";
    private String modifiedDate = "";
    private String content = "";
    private int connectTimeout;
    private long transferredDataLimit;
    private int authType;
    private String principal = "";
    private String password = "";
    private String username = "";

    public HttpComponent(Object parent, Object owner) {
        super(parent);
        this.owner = owner;
    }

    public void stop(boolean timeout) {
        disconnect();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOutputStream(OutputStream stream) {
        this.targetStream = stream;
    }

    public void setInputStream(InputStream stream) {
        this.sourceStream = stream;
    }

    public void reset() throws CmsException {
        resetHttpState();
    }

    protected void resetHttpState() {
        finishRequest();
        url = "";
        statusLine = "";
        state = 0;
        clearErrors();
    }

    public void setConnectTimeout(int seconds) {
        this.connectTimeout = seconds;
    }

    public long getTransferredDataLimit() {
        return transferredDataLimit;
    }

    public void setTransferredDataLimit(long limit) {
        this.transferredDataLimit = limit;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public String parseStatusCode(String statusLine) throws CmsException {
        String[] parts = statusLine.split(" ");
        if (parts.length < 2) {
            throw new CmsException(151, "Invalid HTTP status line: " + statusLine);
        }
        return parts[1];
    }

    protected void reportError(CmsException e) {
        lastError = e.getMessage();
        onError(e.getCode(), e.getMessage());
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void clear() {
        resetHttpState();
    }

    protected void addParameter(String name, String value) {
        queryParameters.addElement(new NameValuePair(name, value));
    }

    /** Runs the request; a JSON answer is then read through selectJsonPath and currentValue. */
    protected void runRequest(String url, int method, String body) {
        send(url, method, CmsUtil.toBytes(body), -1, false);
    }

    protected void selectJsonPath(String path) {
        try {
            jsonReader.setPath(path);
        } catch (PrefixedException e) {
            throw new CmsException(e, 600, e.getMessage());
        }
    }

    protected String currentValue() {
        String value = jsonReader.getValue();
        if (value == null || !value.startsWith("\"")) {
            return value;
        }
        try (com.fasterxml.jackson.core.JsonParser parser = new com.fasterxml.jackson.core.JsonFactory().createParser(value)) {
            parser.nextToken();
            return parser.getText();
        } catch (IOException e) {
            throw new CmsException(e, 600, e.getMessage());
        }
    }

    protected boolean hasJsonPath(String path) {
        if (!jsonReader.hasPath(path)) {
            return false;
        }
        selectJsonPath(path);
        return true;
    }

    /** Compares the first length characters of text with prefix; 0 when they match. */
    protected int compareStart(String prefix, String text, int length) {
        return text != null && text.regionMatches(0, prefix, 0, length) ? 0 : 1;
    }

    protected void splitInto(String text, String separator, StringList parts) {
        parts.clear();
        for (String part : StringUtil.split(text, separator)) {
            parts.add(part);
        }
    }

    protected void send(String url, int method, byte[] content, int length, boolean doOutput) {
        try {
            setUrl(url);
            writeBody(content, 0, length < 0 ? content.length : length);
            receive(method, doOutput);
        } finally {
            if (!keepAlive) {
                disconnect();
            }
            closeOutput();
            finishRequest();
        }
    }

    protected void addRequestFlag(String flag) {
        if (flag.regionMatches(true, 0, "EncodeURL=", 0, 10)) {
            encodeUrl = StringUtil.toBoolean(flag.substring(10), false);
        }
    }

    protected void setRequestHeader(String name, String value) {
        requestHeaders.addElement(new NameValuePair(name, value));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected void writeBody(byte[] content, int offset, int length) {
        body = java.util.Arrays.copyOfRange(content, offset, offset + length);
    }

    protected void receive(int method, boolean doOutput) {
        String verb = METHODS[method];
        try {
            String target = url;
            if (encodeUrl) {
                int colon = url.indexOf(':');
                target = new URI(url.substring(0, colon), url.substring(colon + 1), null).toASCIIString();
            }
            int code;
            Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            InputStream in;
            if (method < PROPFIND) {
                // the JDK answers the Digest, NTLM and Negotiate challenges
                HttpURLConnection conn = (HttpURLConnection) URI.create(target).toURL().openConnection();
                conn.setRequestMethod(verb);
                conn.setConnectTimeout(connectTimeout * 1000);
                if (authType != 0 && authType != 3) {
                    conn.setAuthenticator(new Authenticator() {
                        private boolean asked;

                        // answered once, so that refused credentials end in the server's error answer
                        protected PasswordAuthentication getPasswordAuthentication() {
                            PasswordAuthentication credentials = asked ? null : new PasswordAuthentication(username, password.toCharArray());
                            asked = true;
                            return credentials;
                        }
                    });
                }
                for (Object header : requestHeaders) {
                    conn.setRequestProperty(((NameValuePair) header).getName(), ((NameValuePair) header).getValue());
                }
                if (authType == 0 && username.length() > 0) {
                    conn.setRequestProperty("Authorization", basicAuth());
                }
                conn.setDoOutput(body.length > 0);
                conn.connect();
                connected = true;
                onConnected(0, "Connected to " + conn.getURL().getHost());
                if (body.length > 0) {
                    conn.getOutputStream().write(body);
                }
                code = conn.getResponseCode();
                statusLine = conn.getHeaderField(0);
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            } else {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target)).method(verb,
                        body.length > 0 ? HttpRequest.BodyPublishers.ofByteArray(body) : HttpRequest.BodyPublishers.noBody());
                for (Object header : requestHeaders) {
                    request.header(((NameValuePair) header).getName(), ((NameValuePair) header).getValue());
                }
                if (authType == 0 && username.length() > 0) {
                    request.header("Authorization", basicAuth());
                }
                HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
                if (connectTimeout > 0) {
                    client.connectTimeout(java.time.Duration.ofSeconds(connectTimeout));
                }
                HttpClient http = client.build();
                HttpResponse<InputStream> response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
                // the JDK's client answers no Digest challenge: answered here once, as the JDK does on the branch above
                String challenge = response.headers().allValues("WWW-Authenticate").stream()
                        .filter(value -> value.regionMatches(true, 0, "Digest ", 0, 7)).findFirst().orElse(null);
                if (response.statusCode() == 401 && authType != 0 && authType != 3 && challenge != null) {
                    response.body().close();
                    URI uri = URI.create(target);
                    DigestAuthenticator digest = new DigestAuthenticator();
                    digest.setCredentials(username, password);
                    digest.setRequest(verb, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), body);
                    digest.parseChallenge(challenge);
                    request.header("Authorization", digest.buildHeader());
                    response = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
                }
                connected = true;
                onConnected(0, "Connected to " + response.uri().getHost());
                code = response.statusCode();
                statusLine = "HTTP/1.1 " + code;
                headers.putAll(response.headers().map());
                in = response.body();
            }
            StringBuilder headerText = new StringBuilder();
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    headerText.append(header.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            int space = statusLine.indexOf(' ', statusLine.indexOf(' ') + 1);
            onStatus(statusLine.split(" ")[0], code, space > 0 ? statusLine.substring(space + 1) : "", headerText.toString());
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                onHeader(header.getKey(), String.join(", ", header.getValue()));
            }
            List<String> length = headers.get("Content-Length");
            transferCounters[1].total = length == null ? -1 : Long.parseLong(length.get(0));
            onStartTransfer(1);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(received);
                in.close();
            }
            byte[] bytes = received.toByteArray();
            if (bytes.length > 0) {
                onTransfer(1, bytes.length, bytes);
            }
            onEndTransfer(1);
            if (doOutput && targetStream != null) {
                targetStream.write(bytes);
            }
            if (code >= 400) {
                TextBuffer response = new TextBuffer();
                response.set(CmsUtil.toText(bytes));
                handleErrorResponse(response);
            } else if (bytes.length > 0 && String.valueOf(headers.get("Content-Type")).contains("json")) {
                jsonReader.load(CmsUtil.toText(bytes));
            }
        } catch (IOException | PrefixedException | java.net.URISyntaxException e) {
            throw new CmsException(e, 151, "HTTP request failed: " + e.getMessage());
        } catch (InterruptedException e) {
            throw new CmsException(e, 151, "HTTP request interrupted.");
        }
    }

    private String basicAuth() {
        return "Basic " + Base64.getEncoder().encodeToString(CmsUtil.toBytes(username + ":" + password));
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            onDisconnected(0, "Disconnected.");
        }
    }

    protected void closeOutput() {
        try {
            if (targetStream != null) {
                targetStream.flush();
            }
        } catch (IOException e) {
            throw new CmsException(e, 151, e.getMessage());
        }
    }

    protected void finishRequest() {
        queryParameters.clear();
        requestHeaders.clear();
        body = EMPTY_BYTES;
        encodeUrl = false;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected void handleErrorResponse(TextBuffer response) {
        throw new CmsException(151, "HTTP protocol error. " + statusLine);
    }

    protected void clearErrors() {
        lastError = "";
    }

    public void onTransfer(int direction, long bytesTransferred, byte[] text) {
    }

    public void onStatus(String httpVersion, int statusCode, String description, String headers) {
    }

    public void onError(int errorCode, String description) {
    }

    public void onDisconnected(int statusCode, String description) {
    }

    public void onHeader(String field, String value) {
    }

    public void onRedirect(String location, boolean[] accept) {
    }

    public void onConnectionStatus(String connectionEvent, int statusCode, String description) {
    }

    public void onLog(int logLevel, String message, String logType) {
    }

    public void onStartTransfer(int direction) {
    }

    public void onEndTransfer(int direction) {
    }

    public void onConnected(int statusCode, String description) {
    }

    public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    }
}
