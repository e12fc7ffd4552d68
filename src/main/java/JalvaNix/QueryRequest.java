package JalvaNix;

public class QueryRequest {
    public QueryNode2 statement;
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
}
