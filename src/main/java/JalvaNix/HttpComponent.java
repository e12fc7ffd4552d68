package JalvaNix;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class HttpComponent extends ComponentBase {
    public static class TransferCounter {
        public int percent(long bytes) {
            throw new UnsupportedOperationException();
        }
    }

    protected final Object owner;
    protected final Object stateLock = new Object();
    protected InputStream sourceStream;
    protected OutputStream targetStream;
    protected Object innerRequest;
    protected TransferCounter[] transferCounters = { new TransferCounter(), new TransferCounter() };
    protected TextBuffer homeDirectory = new TextBuffer();
    protected Vector queryParameters = new Vector();
    protected boolean keepAlive;
    protected JsonEventParser jsonReader;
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
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    protected void resetHttpState() {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    public String parseStatusCode(String statusLine) throws CmsException {
        throw new UnsupportedOperationException();
    }

    protected void reportError(CmsException e) {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    protected void addParameter(String name, String value) {
        queryParameters.addElement(new NameValuePair(name, value));
    }

    protected void addPathSegment(String url, int method, String body) {
        throw new UnsupportedOperationException();
    }

    protected void selectJsonPath(String path) {
        throw new UnsupportedOperationException();
    }

    protected String currentValue() {
        throw new UnsupportedOperationException();
    }

    protected boolean hasJsonPath(String path) {
        throw new UnsupportedOperationException();
    }

    protected int matchesAt(String prefix, String text, int length) {
        throw new UnsupportedOperationException();
    }

    protected void splitInto(String text, String separator, StringList parts) {
        throw new UnsupportedOperationException();
    }

    protected void send(String url, int method, byte[] content, int length, boolean doOutput) {
        throw new UnsupportedOperationException();
    }

    protected void addRequestFlag(String flag) {
        throw new UnsupportedOperationException();
    }

    public void setUrl(String url) {
        throw new UnsupportedOperationException();
    }

    protected void writeBody(byte[] content, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    protected void receive(int method, boolean doOutput) {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    protected void closeOutput() {
        throw new UnsupportedOperationException();
    }

    protected void finishRequest() {
        throw new UnsupportedOperationException();
    }

    protected void setState(int state) {
        throw new UnsupportedOperationException();
    }

    protected void handleErrorResponse(TextBuffer response) {
        throw new UnsupportedOperationException();
    }

    protected void clearErrors() {
        throw new UnsupportedOperationException();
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
