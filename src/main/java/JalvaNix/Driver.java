package JalvaNix;

public class Driver {
    protected final ConnectionInfo properties;
    protected final ConnectionSupport support;

    public Driver(ConnectionInfo properties, ConnectionSupport support) {
        this.properties = properties;
        this.support = support;
    }

    public TableInfo[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    public Argument[] getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    public QueryStatement prepareStatement(StatementContext context) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource executeQuery(QueryStatement query, ParameterList parameters, int rowLimit)
            throws Exception {
        throw new UnsupportedOperationException();
    }

    public void validateConnection() throws Exception {
        throw new UnsupportedOperationException();
    }
}
