package JalvaNix;

import java.util.List;

public class SqlStatement {
    private final String sql;
    private QueryNode2 statement;
    private StatementKind kind;
    private PairedValue source;
    private ParseMode mode;

    public SqlStatement(String sql) {
        this.sql = sql;
    }

    public SqlStatement(QueryNode2 statement) {
        this.sql = null;
        this.statement = statement;
    }

    public SqlStatement(String sql, QueryNode2 statement, StatementKind kind) {
        this.sql = sql;
        this.statement = statement;
        this.kind = kind;
    }

    public SqlStatement(String sql, PairedValue source, ParseMode mode) {
        this.sql = sql;
        this.source = source;
        this.mode = mode;
    }

    public static SqlStatement parse(String sql) {
        throw new UnsupportedOperationException();
    }

    public String getSql() {
        return sql;
    }

    public StatementKind getKind() {
        return kind;
    }

    public QueryNode2 getStatement() {
        return statement;
    }

    public InsertStatement getInsert() {
        throw new UnsupportedOperationException();
    }

    public InsertStatement getUpsert() {
        throw new UnsupportedOperationException();
    }

    public UpdateStatement getUpdate() {
        throw new UnsupportedOperationException();
    }

    public DeleteStatement getDelete() {
        throw new UnsupportedOperationException();
    }

    public CreateTarget getCreateTable() {
        throw new UnsupportedOperationException();
    }

    public QueryNode getSelectCommand() {
        throw new UnsupportedOperationException();
    }

    public StoredProcedureCall getExecCall() {
        throw new UnsupportedOperationException();
    }

    public List<TableRef> getTableRefs() {
        throw new UnsupportedOperationException();
    }

    public StatementOption getOption() {
        throw new UnsupportedOperationException();
    }
}
