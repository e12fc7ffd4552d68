package JalvaNix;

public class InsertStatement extends QueryNode2 {
    private String verb = "INSERT";
    private ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
    private ExpressionList<Expression[]> rows = new ExpressionList<Expression[]>();
    private QueryNode select;

    public InsertStatement(ParseContext owner) {
        super(owner);
    }

    public String getVerb() {
        return verb;
    }

    public ExpressionList<SelectColumn> getColumns() {
        return columns;
    }

    @Override
    public ExpressionList<SelectColumn> getFields() {
        return columns;
    }

    @Override
    public void setFields(ExpressionList<SelectColumn> fields) {
        columns = fields;
    }

    public ExpressionList<Expression[]> getRows() {
        return rows;
    }

    public QueryNode getSelect() {
        return select;
    }

    public QueryNode2 getTarget() {
        throw new UnsupportedOperationException();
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
