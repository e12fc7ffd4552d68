package JalvaNix;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class ODataRequest {
    public static class State {
        public Stack scriptStack = new Stack();
        public String mode;
    }

    public static class Scope {
        public Stack frames = new Stack();
        public Map resources = new Hashtable();
    }

    public static class Settings {
        public boolean copyOnPush;
    }

    public static class Options {
        public String serviceName;
        public String proxyServer;
        public String proxyPort;
        public String proxyUser;
        public String proxyPassword;
        public String proxySsl;
        public String proxyAuthScheme;
        public String proxyAuto;
        public String[] sslEnabledProtocols;
        public String configPath;
        public String serialNumber;
        public String requestUri;
    }

    public State state = new State();
    public Scope scope = new Scope();
    public Settings settings = new Settings();
    public Options options = new Options();
    public Hashtable cache = new Hashtable();
    public Stack contextStack = new Stack();
    public OutputStream outputStream;

    public ODataRequest(ServiceConnection connection, RequestParameters parameters, OutputStream fileData,
            OutputStream xmlDoc, RequestListener listener, int wait) {
        this.outputStream = xmlDoc;
    }

    public void setPosition(int position) {
        throw new UnsupportedOperationException();
    }

    public void enter(StatementVisitor statement) {
        throw new UnsupportedOperationException();
    }

    public void leave(StatementVisitor statement) {
        throw new UnsupportedOperationException();
    }

    public void fail(StatementVisitor statement, PrefixedException error) {
        throw new UnsupportedOperationException();
    }

    public NodeVisitor getHandler() {
        throw new UnsupportedOperationException();
    }

    public void setHandler(NodeVisitor handler) {
        throw new UnsupportedOperationException();
    }

    public void restoreHandler() {
        throw new UnsupportedOperationException();
    }

    public Map getParameters() {
        throw new UnsupportedOperationException();
    }

    public String getUri() {
        throw new UnsupportedOperationException();
    }

    public boolean hasFlag(int flag) {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getItem(String name) {
        throw new UnsupportedOperationException();
    }

    public AttributeItem findItem(String name) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public AttributeItem findInput(String name) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public AttributeItem findOutput(String name) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getSystemItem(String name) {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getData() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getAttributes() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getColumns() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getCurrentRow() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getCurrentItem() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getRecord() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem newRecord() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getResultItem() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getSearchItem() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getRequestInput() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getRequestOutput() {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getRequestErrors() {
        throw new UnsupportedOperationException();
    }

    public String newTableName(String prefix) {
        throw new UnsupportedOperationException();
    }

    public AttributeItem getTable(String name) {
        throw new UnsupportedOperationException();
    }

    public void addRow(AttributeItem row) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void addResult(AttributeItem item) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void writeItem(AttributeItem item) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void emit(String typeName, AttributeItem record, Object output, Object errors, Object callback)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void clearError() {
        throw new UnsupportedOperationException();
    }

    public void setInputStream(String name, InputStream stream) {
        throw new UnsupportedOperationException();
    }

    public void setOutputStream(String name, OutputStream stream) {
        throw new UnsupportedOperationException();
    }

    public void endInput() {
        throw new UnsupportedOperationException();
    }

    public ResourceHandler findResource(String fileName) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void invokeByName(String id, AttributeItem input, OutputAdapter output, AttributeItem outputItem,
            AttributeItem errors) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void invokeBySource(SchemaSource source, AttributeItem input, OutputAdapter output,
            AttributeItem outputItem, AttributeItem errors) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public Vector runCall(OperationCall call, AttributeItem input, AttributeItem output, AttributeItem errors)
            throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public Object lookupObject(String name) {
        throw new UnsupportedOperationException();
    }

    public Object resolveValue(String name) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public void storeObject(String name, Object value) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
