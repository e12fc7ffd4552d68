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

    private final Map parameters;
    private final Hashtable<String, AttributeItem> items = new Hashtable<String, AttributeItem>();
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    private final Stack<NodeVisitor> handlers = new Stack<NodeVisitor>();
    private final Stack<AttributeItem> rows = new Stack<AttributeItem>();
    private final Stack<StatementVisitor> statements = new Stack<StatementVisitor>();
    private final Vector<AttributeItem> results = new Vector<AttributeItem>();
    private final AttributeItem row = new AttributeItem("_row");
    private NodeVisitor handler;
    private AttributeItem errorRow;
    private PrefixedException error;
    private int position;
    private int tableCount;
    private int flags;
    boolean stopped;

    public ODataRequest(ServiceConnection connection, RequestParameters parameters, OutputStream fileData,
            OutputStream xmlDoc, RequestListener listener, int wait) {
        this.outputStream = xmlDoc;
        this.parameters = parameters == null ? new RequestParameters() : parameters;
        this.handler = listener;
        contextStack.push("");
        getItem("_input");
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void enter(StatementVisitor statement) {
        statements.push(statement);
    }

    public void leave(StatementVisitor statement) {
        if (!statements.isEmpty() && statements.peek() == statement) {
            statements.pop();
        }
    }

    /**
     * Notes the error of a statement; the first statement that sees it adds its line to the message.
     */
    public void fail(StatementVisitor statement, PrefixedException error) {
        if (this.error != error) {
            this.error = error;
            error.setFullMessage(error.getFullMessage() + " (line " + position + ")");
        }
    }

    public PrefixedException getError() {
        return error;
    }

    public NodeVisitor getHandler() {
        return handler;
    }

    public void setHandler(NodeVisitor handler) {
        handlers.push(this.handler);
        this.handler = handler;
    }

    public void restoreHandler() {
        handler = handlers.pop();
    }

    public Map getParameters() {
        return parameters;
    }

    public String getUri() {
        throw new UnsupportedOperationException();
    }

    public boolean hasFlag(int flag) {
        return (flags & (1 << flag)) != 0;
    }

    public void setFlag(int flag) {
        flags |= 1 << flag;
    }

    public AttributeItem getItem(String name) {
        AttributeItem item = items.get(name.toLowerCase());
        if (item == null) {
            item = new AttributeItem(name);
            items.put(name.toLowerCase(), item);
        }
        return item;
    }

    /**
     * Sets (or with null removes) the item of the given name.
     */
    public void setItem(String name, AttributeItem item) {
        if (item == null) {
            items.remove(name.toLowerCase());
        } else {
            items.put(name.toLowerCase(), item);
        }
    }

    public AttributeItem findItem(String name) throws PrefixedException {
        return name == null ? null : items.get(name.toLowerCase());
    }

    public AttributeItem findInput(String name) throws PrefixedException {
        return findItem(name);
    }

    public AttributeItem findOutput(String name) throws PrefixedException {
        return getItem(name);
    }

    public AttributeItem getSystemItem(String name) {
        return getItem(name);
    }

    public AttributeItem getData() {
        return getItem("_data");
    }

    /**
     * The request's settings (odata:title, odata:container, error:statusCode, ...).
     */
    public AttributeItem getAttributes() {
        return getItem("_attributes");
    }

    /**
     * The columns of the rows the script pushes, as its info declares them.
     */
    public AttributeItem getColumns() {
        return getItem("_columns");
    }

    /**
     * The item in scope: the row of the innermost call (or an error row), else the script's input.
     */
    public AttributeItem getCurrentRow() {
        return rows.isEmpty() ? getItem("_input") : rows.peek();
    }

    public AttributeItem getCurrentItem() {
        return getCurrentRow();
    }

    public AttributeItem getRecord() {
        return getCurrentRow();
    }

    public AttributeItem newRecord() {
        return new AttributeItem("record");
    }

    public void enterRow(AttributeItem item) {
        rows.push(item);
    }

    public void leaveRow() {
        rows.pop();
    }

    public AttributeItem getResultItem() {
        return getItem("_result");
    }

    public AttributeItem getSearchItem() {
        return getItem("_search");
    }

    public Vector<AttributeItem> getResults() {
        return results;
    }

    /**
     * The row an operation called from Java writes and pushes.
     */
    public AttributeItem getRequestInput() {
        return row;
    }

    /**
     * The input of an operation called from Java: the request's _input item.
     */
    public AttributeItem getRequestOutput() {
        return getItem("_input");
    }

    public AttributeItem getRequestErrors() {
        return getItem("_errors");
    }

    public String newTableName(String prefix) {
        return items.containsKey(prefix.toLowerCase()) ? prefix + (++tableCount) : prefix;
    }

    public AttributeItem getTable(String name) {
        return getItem(name);
    }

    /**
     * Puts an error row in scope until the error is cleared.
     */
    public void addRow(AttributeItem row) throws PrefixedException {
        rows.push(row);
        errorRow = row;
    }

    public void addResult(AttributeItem item) throws PrefixedException {
        results.add(AttributeItem.copy(item, true));
    }

    public void writeItem(AttributeItem item) throws PrefixedException {
        push(item);
    }

    public void emit(String typeName, AttributeItem record, Object output, Object errors, Object callback)
            throws PrefixedException {
        push(record);
    }

    /**
     * Hands an item to the request's handler.
     */
    public void push(AttributeItem item) throws PrefixedException {
        if (handler == null) {
            throw new PrefixedException("rsb:push", "Callback can't be null.");
        }
        handler.visit(this, settings.copyOnPush ? AttributeItem.copyItem(item, true) : item);
    }

    public void clearError() {
        error = null;
        if (errorRow != null && !rows.isEmpty() && rows.peek() == errorRow) {
            rows.pop();
        }
        errorRow = null;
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

    /**
     * The product's script of the file name as a resource with its own frame.
     */
    public ResourceHandler findResource(String fileName) throws PrefixedException {
        ParsedScript script = XmlEscaper.loadSource(this, fileName, null, fileName);
        if (script == null) {
            throw new PrefixedException("rsb:include", "The resource " + fileName + " was not found.");
        }
        return new ScriptResource(script);
    }

    /**
     * Runs the script and writes its response with the writer: the headers, each row it pushes and the end; an error
     * is written as the response, with its HTTP status.
     */
    public void respond(ParsedScript script, ResponseWriter writer) throws PrefixedException {
        setHandler((request, row) -> writer.write(request, row));
        try {
            writer.write(this);
            script.execute(this);
            writer.close(this);
        } catch (PrefixedException e) {
            writer.writeError(this, e);
        } finally {
            restoreHandler();
        }
    }

    /**
     * Runs the operation registered under the id (or the script of that name) with the input item (by default the
     * request's _input). Its rows go to the output's callback, else to the request's handler; the row it writes is
     * outputItem.
     */
    public void invokeByName(String id, AttributeItem input, OutputAdapter output, AttributeItem outputItem,
            AttributeItem errors) throws PrefixedException {
        invoke(id, null, input, output, outputItem, errors);
    }

    public void invokeBySource(SchemaSource source, AttributeItem input, OutputAdapter output,
            AttributeItem outputItem, AttributeItem errors) throws PrefixedException {
        invoke(null, source, input, output, outputItem, errors);
    }

    /**
     * Runs a call and returns copies of the rows it pushed.
     */
    public Vector runCall(OperationCall call, AttributeItem input, AttributeItem output, AttributeItem errors)
            throws PrefixedException {
        final Vector rows = new Vector();
        OutputDescriptor collect = (request, item) -> rows.add(AttributeItem.copy(item, false));
        invoke(call.getSyntax(), call.getSource(), input, new OutputAdapter(collect), output, errors);
        return rows;
    }

    private void invoke(String id, SchemaSource source, AttributeItem input, OutputAdapter output,
            AttributeItem outputItem, AttributeItem errors) throws PrefixedException {
        NodeVisitor callback = output == null || output.getDefinition() == null ? handler : output.getDefinition();
        if (source == null) {
            source = findOperation(id);
        }
        if (source == null) {
            ParsedScript script = XmlEscaper.loadSource(this, id, null, id);
            if (script == null) {
                script = XmlEscaper.loadScript(this, id, XmlEscaper.getHomeDir(id));
            }
            if (script == null) {
                throw new PrefixedException("rsb:call", "The operation '" + id + "' is not registered.");
            }
            AttributeItem saved = items.get("_input");
            AttributeItem in = input == null ? getItem("_input") : input;
            setItem("_input", in);
            rows.push(in);
            setHandler(callback);
            try {
                script.execute(this);
            } finally {
                restoreHandler();
                rows.pop();
                setItem("_input", saved);
            }
            return;
        }
        source.execute(new BusCall(this, new WrappedItem(input == null ? getItem("_input") : input),
                new WrappedItem(outputItem == null ? new AttributeItem() : outputItem),
                new WrappedItem(errors == null ? new AttributeItem() : errors), callback));
    }

    /**
     * A new instance of the operation registered in CapabilityRegistry under the id: its full key, or the short
     * form (couchbaseadoExecuteRequest is RSSBUS.COUCHBASEADOOPS.EXECUTEREQUEST). Null if none is registered.
     */
    public static SchemaSource findOperation(String id) throws PrefixedException {
        int i = 0;
        while (i < id.length() && Character.isLowerCase(id.charAt(i))) {
            i++;
        }
        Class c = CapabilityRegistry.registeredClasses.get(id.toUpperCase());
        if (c == null && i > 0) {
            c = CapabilityRegistry.registeredClasses
                    .get(("RSSBUS." + id.substring(0, i) + "OPS." + id.substring(i)).toUpperCase());
        }
        if (c == null) {
            return null;
        }
        try {
            return (SchemaSource) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new PrefixedException("rsb:call", "The operation '" + id + "' could not be created. "
                    + StringUtil.getMessage(e), e);
        }
    }

    /**
     * Runs the tags under a node in order. An error goes to the node's catch tags, and on when none handles it.
     */
    public void runChildren(PathNode node) throws PrefixedException {
        runChildren(node, true);
    }

    public void runChildren(PathNode node, boolean first) throws PrefixedException {
        Vector children = node.getChildren();
        try {
            for (int i = 0; i < children.size() && !stopped; i++) {
                Object tag = ((PathNode) children.get(i)).userData;
                if (tag instanceof StatementVisitor && !(tag instanceof ElseClause)
                        && (first || !(tag instanceof FirstTagHandler))) {
                    ((StatementVisitor) tag).visit(this);
                }
            }
        } catch (PrefixedException e) {
            if (!catchError(node, e)) {
                throw e;
            }
        }
    }

    /**
     * Offers an error to the catch tags under a node; true if one handled it.
     */
    public boolean catchError(PathNode node, PrefixedException e) throws PrefixedException {
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object tag = ((PathNode) children.get(i)).userData;
            if (tag instanceof CatchElement) {
                ((CatchElement) tag).setError(e);
                ((CatchElement) tag).visit(this);
                if (((CatchElement) tag).isHandled()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Object lookupObject(String name) {
        return objects.get(name.toLowerCase());
    }

    /**
     * The value of an attribute reference (name or item.name), as [name] reads it in a script.
     */
    public Object resolveValue(String name) throws PrefixedException {
        return new ValueExpression("[" + name + "]", null).evaluate(this);
    }

    public void storeObject(String name, Object value) throws PrefixedException {
        if (value == null) {
            objects.remove(name.toLowerCase());
        } else {
            objects.put(name.toLowerCase(), value);
        }
    }
}
