package JalvaNix;

public class SqlRewriter {
    protected ConnectionInfo connectionInfo;
    protected SchemaRewriter tablespace;
    protected boolean rewriteForView;
    protected boolean rewriteForVirtual;

    public SqlRewriter(SchemaRewriter tablespace, boolean rewriteForView, boolean rewriteForVirtual) {
        this.tablespace = tablespace;
        this.rewriteForView = rewriteForView;
        this.rewriteForVirtual = rewriteForVirtual;
    }

    public SqlRewriter(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    // Each hook returns its node unchanged; subclasses rewrite what they need.
    protected SelectColumn rewriteSelectColumn(SelectColumn column) throws Exception {
        return column;
    }

    protected TableRef rewriteTableRef(TableRef table) throws Exception {
        return table;
    }

    protected Expression rewriteFunction(Expression expression) throws Exception {
        return expression;
    }

    protected ColumnDefinition rewriteColumn(ColumnDefinition column) throws Exception {
        return column;
    }

    protected String rewriteQuery(String query) {
        return query;
    }
}
