package JalvaNix;

public class InsertStatement extends ParsedStatement {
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

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public void setSelect(QueryNode select) {
        this.select = select;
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

    // Where the rows come from: the SELECT of INSERT ... SELECT, else none
    public ParsedStatement getTarget() {
        return getSelect();
    }

    @Override
    public void accept(SqlVisitor visitor) throws Exception {
        visitor.visit(this);
        table.accept(visitor);
        for (SelectColumn column : columns) {
            column.accept(visitor);
        }
        if (select != null) {
            select.accept(visitor);
        }
    }

    @Override
    public Object clone() {
        InsertStatement copy = new InsertStatement(owner);
        copy.copyFrom(this);
        copy.verb = verb;
        copy.columns = (ExpressionList<SelectColumn>) columns.clone();
        copy.rows = (ExpressionList<Expression[]>) rows.clone();
        copy.select = select == null ? null : (QueryNode) select.clone();
        return copy;
    }
}
