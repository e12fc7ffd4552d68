package JalvaNix;

import java.util.List;

public abstract class BaseStatement {
    public static class Config {
        public void log(int level, LogCategory category, String message) {
            throw new UnsupportedOperationException();
        }

        public boolean getBoolean(Option option, boolean defaultValue) {
            throw new UnsupportedOperationException();
        }

        public boolean isEnabled(Option option) {
            throw new UnsupportedOperationException();
        }

        public ParseContext getParseContext() {
            throw new UnsupportedOperationException();
        }

        public Object getParameterOptions() {
            throw new UnsupportedOperationException();
        }

        public boolean getBooleanProperty(String name, boolean defaultValue) {
            throw new UnsupportedOperationException();
        }
    }

    public static class ViewCommand {
        public Object getCreateViewCommand() {
            throw new UnsupportedOperationException();
        }

        public Object getAlterViewCommand() {
            throw new UnsupportedOperationException();
        }

        public DropCommand getDropCommand() {
            throw new UnsupportedOperationException();
        }
    }

    public static class DropCommand {
        public String getObjectType() {
            throw new UnsupportedOperationException();
        }
    }

    public static class UsageTracker {
        public void record(int code, String operation) {
            throw new UnsupportedOperationException();
        }
    }

    public static class StatementSession {
        public Catalog getCatalog() {
            throw new UnsupportedOperationException();
        }
    }

    public static class Catalog {
        public String getName() {
            throw new UnsupportedOperationException();
        }
    }

    public static class ProcedureMetadata {
        public ResultColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
            throw new UnsupportedOperationException();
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

    public void prepare() throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource execute() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void beforeExecute() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void rewriteToCall() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected void initialize() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ResultSource transform(ResultSource operation) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource buildStatement() throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource createOperation() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ResultSource createOperation(ConnectionInfo connection, QueryRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ConnectionInfo connection() {
        return connection;
    }

    public int getType() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public DriverStatement getStatement() {
        return cachedStatement;
    }

    protected Executor dispatcher() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected DriverStatement executor(Executor executor, QueryRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected OptionSet getOptions() {
        return options;
    }

    protected ProcedureMetadata getDataMetadata() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ResultMetadata getMetadata() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected void resetCache() throws Exception {
        throw new UnsupportedOperationException();
    }

    protected void addToken(int flag, String token) {
        throw new UnsupportedOperationException();
    }

    protected void addOption(int flag, String option) {
        throw new UnsupportedOperationException();
    }

    protected void applyNamedParameters(SqlStatement command, ParameterList parameters, Object options) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected PlanConverter createConverter() {
        throw new UnsupportedOperationException();
    }
}
