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

    protected SelectColumn rewriteStatement(SelectColumn column) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected TableRef rewriteExpression(TableRef table) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected Expression rewriteFunction(Expression expression) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected ColumnDefinition rewriteColumn(ColumnDefinition column) throws Exception {
        throw new UnsupportedOperationException();
    }

    protected String rewriteQuery(String query) {
        throw new UnsupportedOperationException();
    }
}
