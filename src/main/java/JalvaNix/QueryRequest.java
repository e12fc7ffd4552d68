package JalvaNix;

public class QueryRequest {
    public ParsedStatement statement;
    public ConnectionInfo connection;
    public boolean execute, typeDetection, schemaOnly, flexibleSchemas, newChildJoinsMode, exposeTtl;
    public boolean strictCompareBoolean, strictCompareDate, strictCompareNumber, strictCompareString;
    public boolean insertNullValues, updateNullValues;
    public String service, periodsSeparator, childSeparator, flavorSeparator, dataverseSeparator;
    public String[] dataverse;
    public int maxColumnNameSize;

    private Object command;
    private Object parameters;
    private Object options;
    private Object extra;
    private int flags;
    private int maxRows;

    public QueryRequest() {
    }

    public QueryRequest(SqlStatement command, int flags) {
        this.command = command;
        this.flags = flags;
    }

    public QueryRequest(Object command, Object parameters, Object options, Object extra) {
        this.command = command;
        this.parameters = parameters;
        this.options = options;
        this.extra = extra;
    }

    // The statement text: the parsed command's SQL or the plain text
    public String getText() {
        return command instanceof SqlStatement ? ((SqlStatement) command).getSql() : (String) command;
    }

    public QueryRequest(SqlStatement command, ParameterList parameters, int flags, int maxRows) {
        this(command, flags);
        this.parameters = parameters;
        this.maxRows = maxRows;
    }

    public SqlStatement getCommand() {
        return (SqlStatement) command;
    }

    public ParameterList getParameters() {
        return (ParameterList) parameters;
    }

    public int getFlags() {
        return flags;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
