package JalvaNix;

public class CallStatement extends QueryNode2 {
    private String procedureName;
    private ExpressionList arguments = new ExpressionList();

    public CallStatement(ParseContext context) {
        super(context);
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setArguments(ExpressionList arguments) {
        this.arguments = arguments;
    }

    @Override
    public ExpressionList getExpressions() {
        return arguments;
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }
}
