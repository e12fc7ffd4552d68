package JalvaNix;

public class CallStatement extends ParsedStatement {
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
        visitor.visit(this);
        if (table != null) {
            table.accept(visitor);
        }
    }

    @Override
    public Object clone() {
        CallStatement copy = new CallStatement(owner);
        copy.copyFrom(this);
        copy.procedureName = procedureName;
        copy.arguments = (ExpressionList) arguments.clone();
        return copy;
    }
}
