package JalvaNix;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseStatement {
    /** The settings a statement reads: the driver's capabilities and the connection's properties. */
    public static class Config {
        private final ConnectionInfo connection;

        public Config(ConnectionInfo connection) {
            this.connection = connection;
        }

        public void log(int level, LogCategory category, String message) {
            Logger logger = connection == null ? null : connection.getLogger();
            (logger == null ? Logger.DEFAULT : logger).log(level, category, message);
        }

        public boolean getBoolean(Option option, boolean defaultValue) {
            Object value = ConfigReader.get(option);
            return value == null ? defaultValue : StringUtil.toBoolean(String.valueOf(value), defaultValue);
        }

        public boolean isEnabled(Option option) {
            return getBoolean(option, false);
        }

        /** The connection's context of the parser: a local view of the connection reads as its query. */
        public ParseContext getParseContext() {
            return new ParseContext() {
                public ConnectionInfo getConnection() {
                    return connection;
                }

                public DateFormatter getDateFormatter() {
                    return null;
                }
            };
        }

        public Object getParameterOptions() {
            return null;
        }

        public boolean getBooleanProperty(String name, boolean defaultValue) {
            return StringUtil.toBoolean(connection.getProperty(name), defaultValue);
        }
    }

    /** A CREATE, ALTER or DROP LOCAL VIEW: its verb, the view's name and (but for DROP) its query. */
    public static class ViewCommand {
        final String verb;
        final String name;
        final String query;

        public ViewCommand(String verb, String name, String query) {
            this.verb = verb.toUpperCase();
            this.name = name;
            this.query = query;
        }

        public Object getCreateViewCommand() {
            return verb.equals("CREATE") ? this : null;
        }

        public Object getAlterViewCommand() {
            return verb.equals("ALTER") ? this : null;
        }

        public DropCommand getDropCommand() {
            return verb.equals("DROP") ? new DropCommand() : null;
        }
    }

    public static class DropCommand {
        public String getObjectType() {
            return "LOCAL VIEW";
        }
    }

    // usage is not recorded: tracking is off
    public static class UsageTracker {
        public void record(int code, String operation) {
        }
    }

    public static class StatementSession {
        private final ConnectionInfo connection;

        public StatementSession(ConnectionInfo connection) {
            this.connection = connection;
        }

        public Catalog getCatalog() {
            return new Catalog(connection.getCatalog());
        }
    }

    public static class Catalog {
        private final String name;

        public Catalog(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The procedures: their inputs and outputs, as the info of each procedure's script gives them. */
    public static class ProcedureMetadata {
        /** The names of the procedures that are not hidden. */
        public static ArrayList<String> getProcedureNames() throws Exception {
            ArrayList<String> names = new ArrayList<String>();
            String[] scripts = SchemaRegistry.forCouchbase().getScriptNames();
            Arrays.sort(scripts);
            for (String script : scripts) {
                if (script.endsWith(".RSB")) {
                    AttributeItem info = info(script.substring(0, script.length() - 4)).get(0);
                    if (!StringUtil.toBoolean(info.getValue("other:ishidden"), false)) {
                        names.add(info.getValue("title"));
                    }
                }
            }
            return names;
        }

        /** The rows of the script's info (the info itself, then its inputs and outputs); null if there is none. */
        public static ArrayList<AttributeItem> info(String procedure) throws Exception {
            ProcedureDef definition = new ProcedureLoader(null, null).load(procedure + ".rsb", 2);
            if (definition == null) {
                return null;
            }
            final ArrayList<AttributeItem> rows = new ArrayList<AttributeItem>();
            ODataRequest request = new ODataRequest(null, null, null, null,
                    (r, item) -> rows.add(AttributeItem.copy(item, true)), 0);
            request.state.mode = "info";
            definition.getScript().execute(request);
            return rows;
        }

        /** The inputs (procedureColumnIn) and outputs (procedureColumnResult) of the procedure, in order. */
        public ResultColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
            ArrayList<AttributeItem> rows = info(procedure);
            ArrayList<ResultColumn> columns = new ArrayList<ResultColumn>();
            for (int i = 1; rows != null && i < rows.size(); i++) {
                AttributeItem row = rows.get(i);
                boolean input = "input".equals(row.getValue("kind"));
                if (!input && !"output".equals(row.getValue("kind"))) {
                    continue;
                }
                Hashtable<String, String> attributes = new Hashtable<String, String>();
                attributes.put("direction", "" + (input ? DatabaseMetaData.procedureColumnIn
                        : DatabaseMetaData.procedureColumnResult));
                attributes.put("required", StringUtil.defaultIfNull(row.getValue("required"), "false"));
                if (row.getValue("default") != null) {
                    attributes.put("default", row.getValue("default"));
                }
                String type = StringUtil.defaultIfNull(row.getValue("xs:type"), "string");
                attributes.put("type", type);
                columns.add(new ResultColumn(columns.size() + 1, row.getValue("name"), catalog, schema,
                        rows.get(0).getValue("title"), row.getValue("name"), Types.VARCHAR, 2000, 0, 0,
                        !StringUtil.toBoolean(row.getValue("required"), false), !input, false,
                        StringUtil.defaultIfNull(row.getValue("desc"), row.getValue("description")),
                        row.getValue("default"), attributes));
            }
            return columns.toArray(new ResultColumn[columns.size()]);
        }
    }

    public static class ResultMetadata {
        public List<ColumnMeta> getColumns() {
            throw new UnsupportedOperationException();
        }
    }

    protected Config config;
    protected Config context;
    protected ConnectionInfo connection;
    protected SqlStatement command;
    protected SqlStatement query;
    protected ViewCommand statement;
    protected DriverStatement cachedStatement;
    protected ParameterList parameters;
    protected boolean executeRequested;
    protected boolean trackingEnabled;
    protected UsageTracker tracker;
    protected QueryPlan plan;
    protected PlanConverter planner;
    protected StatementNode planNode;
    protected StatementSession session;
    protected Object settings;
    protected boolean memoryQuery;
    protected ResultSource operation;
    protected String queryText;
    protected ParameterList queryParams;
    protected OptionSet options;
    protected int timeout;

    /**
     * Runs the request when its statement is one that runs here: EXEC, EXECUTE and CALL of a procedure; CREATE, ALTER
     * and DROP LOCAL VIEW, and a SELECT * of a local view; SELECT @@IDENTITY or SCOPE_IDENTITY(); SELECT DB_NAME() or
     * DATABASE() (in memory); SET (ignored); with QueryPassthrough, the text as it is; CREATE TABLE and DROP TABLE
     * through SYS_TABLES.RSD (with GenerateSchemaFiles=OnCreate, CREATE TABLE through CREATEUSERTABLE.RSB). Null for
     * the others: they run as queries.
     */
    static ResultSource runStatement(ConnectionInfo connection, Driver driver, QueryRequest request) throws Exception {
        String text = request.getCommand().getSql();
        TokenStream tokens = new TokenStream(text);
        Token first = tokens.advance();
        if (first.matches("EXEC") || first.matches("EXECUTE") || first.matches("CALL") || first.matches("{")) {
            return new StoredProcedureStatement().init(connection, SqlStatement.parse(text), request.getParameters())
                    .run();
        }
        if ((first.matches("CREATE") || first.matches("DROP")) && tokens.peek().matches("TABLE")) {
            SqlStatement sql = SqlStatement.parse(text);
            if (first.matches("CREATE")
                    && StringUtil.equalsIgnoreCase(connection.getProperty("GenerateSchemaFiles"), "OnCreate")) {
                createUserTable(connection, driver, sql);
            } else {
                Hashtable<String, Object> objects = new Hashtable<String, Object>();
                objects.put("query", sql);
                driver.runScript("SYS_TABLES.RSD", null, first.matches("CREATE") ? "POST" : "DELETE", objects);
            }
            connection.listTables(false);
            return new ResultBuilder(null, null).withCount(0).build();
        }
        Matcher view = Pattern.compile("(?is)\\s*(CREATE|ALTER|DROP)\\s+LOCAL\\s+VIEW\\s+\\[?([\\w.#]+)\\]?(?:\\s+AS\\s+(.+?))?\\s*;?\\s*")
                .matcher(text);
        Matcher select = Pattern.compile("(?is)\\s*SELECT\\s+(@@IDENTITY|SCOPE_IDENTITY\\s*\\(\\s*\\)|DB_NAME\\s*\\(\\s*\\)|"
                + "DATABASE\\s*\\(\\s*\\)|\\*\\s+FROM\\s+\\[?([\\w.#]+)\\]?)\\s*;?\\s*").matcher(text);
        String function = select.matches() && select.group(2) == null ? select.group(1).toUpperCase() : null;
        String viewQuery = select.matches() && select.group(2) != null
                ? PlanConverter.getViews(connection).get(select.group(2).toLowerCase()) : null;
        BaseStatement statement = null;
        if (view.matches()) {
            statement = new CreateLocalViewStatement();
            statement.statement = new ViewCommand(view.group(1), view.group(2), view.group(3));
        } else if (viewQuery != null) {
            // the query of a local view runs in its place
            QueryStatement prepared = driver.prepareStatement(new StatementContext(new SqlStatement(viewQuery),
                    request.getFlags()));
            try {
                return driver.executeQuery(prepared, request.getParameters(), request.getMaxRows());
            } finally {
                prepared.close();
            }
        } else if (function != null && function.matches("@@IDENTITY|SCOPE_IDENTITY.*")) {
            statement = new IdentityFetchOperation();
        } else if (function != null) {
            statement = new MemoryQueryTask();
            statement.memoryQuery = true;
        } else if (first.matches("SET")) {
            statement = new QueryIgnoreStep();
        } else if (StringUtil.toBoolean(connection.getProperty("QueryPassthrough"), false)) {
            statement = new QueryRunner();
            ParameterList parameters = request.getParameters();
            text = parameters == null || parameters.size() == 0 ? text : new SqlParamBinder(text, parameters).bind();
        }
        if (statement != null) {
            return statement.init(connection, new SqlStatement(text), request.getParameters()).run();
        }
        return null;
    }

    /**
     * CREATE TABLE with GenerateSchemaFiles=OnCreate: CREATEUSERTABLE.RSB, with the column definitions in a #TEMP
     * table (UserTableTempTable), creates the table and writes its schema file in Location.
     */
    private static void createUserTable(ConnectionInfo connection, Driver driver, SqlStatement sql) throws Exception {
        CreateTarget target = sql.getCreateTable();
        String temp = target.getTableName() + "_columns#TEMP";
        TempTable table = connection.getResultWriter().getTable(temp, true);
        table.addColumns(Arrays.asList("ColumnName", "ColumnDataType", "ColumnSize", "ColumnScale", "ColumnIsKey",
                "ColumnIsNull", "ColumnDefault", "ColumnAutoIncrement"));
        for (ColumnDefinition column : target.getColumns()) {
            int type = TypeUtil.toSqlType(column.typeCode);
            String rsdType = type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? "int"
                    : type == Types.BIGINT ? "long" : type == Types.DOUBLE || type == Types.FLOAT ? "double"
                    : type == Types.DECIMAL || type == Types.NUMERIC ? "decimal"
                    : type == Types.BOOLEAN || type == Types.BIT ? "bool" : type == Types.TIMESTAMP ? "datetime"
                    : type == Types.DATE ? "date" : type == Types.TIME ? "time" : "string";
            table.addRow(new Vector<Object>(Arrays.asList(column.name, rsdType, column.typeName, column.typeArg,
                    "" + column.primaryKey, "" + column.nullable, column.defaultValue, "false")));
        }
        AttributeItem input = new AttributeItem("_input");
        input.putValue("TableName", target.getTableName());
        input.putValue("CreateNotExist", "" + target.isIfNotExists());
        input.putValue("Location", connection.getLocation());
        input.putValue("UserTableTempTable", temp);
        Hashtable<String, Object> objects = new Hashtable<String, Object>();
        objects.put("query", sql);
        try {
            driver.runScript("CREATEUSERTABLE.RSB", input, null, objects);
        } finally {
            connection.getResultWriter().drop(TableRef.builder(temp).build());
        }
    }

    /** Sets the statement to run the command with the parameters on the connection. */
    public BaseStatement init(ConnectionInfo connection, SqlStatement command, ParameterList parameters) {
        this.connection = connection;
        this.command = command;
        this.query = command;
        this.parameters = parameters;
        this.config = new Config(connection);
        this.context = this.config;
        this.session = new StatementSession(connection);
        this.planner = createConverter();
        this.queryText = command == null ? null : command.getSql();
        this.queryParams = parameters;
        return this;
    }

    /** Runs the statement: prepare, the rewrite into a CALL, then execute. */
    public ResultSource run() throws Exception {
        prepare();
        rewriteToCall();
        beforeExecute();
        return execute();
    }

    public void prepare() throws Exception {
    }

    /** The operation of the statement (createOperation), transformed; kept in operation. */
    public ResultSource execute() throws Exception {
        initialize();
        operation = transform(createOperation());
        return operation;
    }

    public void beforeExecute() throws Exception {
    }

    public void rewriteToCall() throws Exception {
    }

    protected void initialize() throws Exception {
    }

    protected ResultSource transform(ResultSource operation) throws Exception {
        return operation;
    }

    public ResultSource buildStatement() throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource createOperation() throws Exception {
        return buildStatement();
    }

    /** Runs the request's text as it is on Couchbase (ResultStreamHandler): its rows, with the columns it reports. */
    protected ResultSource createOperation(ConnectionInfo connection, QueryRequest request) throws Exception {
        ODataRequest odata = new ODataRequest(null, null, null, null, (r, item) -> { }, 0);
        odata.storeObject("connection", connection);
        odata.storeObject("statestore", new ObjectStore());
        BusCall call = new BusCall(odata);
        ColumnDescriptor input = call.createProperties();
        ConnectionFactory.create(call, input);
        input.set("query", request.getText());
        input.set("mode", "data,schema");
        ArrayList<Argument> columns = new ArrayList<Argument>();
        ArrayList<ColumnDescriptor> data = new ArrayList<ColumnDescriptor>();
        for (ColumnDescriptor row : call.execute(new ResultStreamHandler(), input)) {
            if (StringUtil.toBoolean(row.getValue("@isschema"), false)) {
                String name = row.getValue("ColumnName");
                String type = StringUtil.defaultIfNull(row.getValue("DataTypeName"), "string");
                columns.add(new Argument(columns.size(), null, null, null, null, name, name, TypeUtil.toSqlType(type),
                        type, 2000, 0, 0, true, true, false, true, false, false, false, null, null, null));
            } else {
                data.add(row);
            }
        }
        QueryResult result = new QueryResult(columns.toArray(new Argument[columns.size()]));
        for (ColumnDescriptor row : data) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.getValue(columns.get(i).getName());
            }
            result.addRow(values);
        }
        return result;
    }

    protected ConnectionInfo connection() {
        return connection;
    }

    public int getType() {
        return 1;
    }

    public String getName() {
        return null;
    }

    public DriverStatement getStatement() {
        return cachedStatement;
    }

    protected Executor dispatcher() throws Exception {
        return new ProcedureExecutor(connection);
    }

    protected DriverStatement executor(Executor executor, QueryRequest request) throws Exception {
        return new DriverStatement(new StatementContext(request.getCommand(), 0));
    }

    protected OptionSet getOptions() {
        return options;
    }

    protected ProcedureMetadata getDataMetadata() throws Exception {
        return new ProcedureMetadata();
    }

    // the columns of a pass-through statement: none are known ahead
    protected ResultMetadata getMetadata() throws Exception {
        return null;
    }

    /** Drops the cached table list: it is read again when next asked for. */
    protected void resetCache() throws Exception {
        connection.listTables(false);
    }

    // the usage tokens of the statement are not recorded
    protected void addToken(int flag, String token) {
    }

    // the option tokens of the statement are not recorded
    protected void addOption(int flag, String option) {
    }

    /**
     * Puts the parameters' values in place of the parameter markers among the statement's expressions: a marker
     * takes the parameter of its name (with or without @), else the one named by its position (1, 2, ...).
     */
    protected void applyNamedParameters(SqlStatement command, ParameterList parameters, Object options) throws Exception {
        ExpressionList expressions = command.getStatement().getExpressions();
        int position = 0;
        for (int i = 0; i < expressions.size(); i++) {
            if (!(expressions.get(i) instanceof ColumnExpression) || !((Expression) expressions.get(i)).isParameter()) {
                continue;
            }
            String name = ((ColumnExpression) expressions.get(i)).getName();
            String bare = name.startsWith("@") || name.startsWith("?") ? name.substring(1) : name;
            position++;
            for (Parameter p : parameters) {
                String pname = p.getName() == null ? "" : p.getName();
                if (StringUtil.equalsIgnoreCase(pname.startsWith("@") ? pname.substring(1) : pname, bare)
                        || pname.equals("" + position)) {
                    expressions.set(i, new ColumnExpression(new Value(p.getSqlType(), p.getValue(), null)));
                    break;
                }
            }
        }
    }

    protected PlanConverter createConverter() {
        return new PlanConverter(connection);
    }
}
