package JalvaNix;

import java.util.List;

public class SqlStatement {
    private final String sql;
    private ParsedStatement statement;
    private StatementKind kind;
    private PairedValue source;
    private ParseMode mode;
    private CreateTarget createTarget;

    public SqlStatement(String sql) {
        this.sql = sql;
    }

    public SqlStatement(ParsedStatement statement) {
        this.sql = null;
        this.statement = statement;
        this.kind = kindOf(statement);
    }

    public SqlStatement(String sql, ParsedStatement statement, StatementKind kind, CreateTarget createTarget) {
        this(sql, statement, kind);
        this.createTarget = createTarget;
    }

    private static StatementKind kindOf(ParsedStatement node) {
        if (node instanceof InsertStatement) {
            return "UPSERT".equals(((InsertStatement) node).getVerb()) ? StatementKind.UPSERT : StatementKind.INSERT;
        } else if (node instanceof UpdateStatement) {
            return StatementKind.UPDATE;
        } else if (node instanceof DeleteStatement) {
            return StatementKind.DELETE;
        } else if (node instanceof MergeStatement) {
            return StatementKind.MERGE;
        } else if (node instanceof StoredProcedureCall) {
            return StatementKind.EXEC;
        } else if (node instanceof CallStatement) {
            return StatementKind.CALL;
        }
        return node instanceof QueryNode ? StatementKind.SELECT : null;
    }

    public SqlStatement(String sql, ParsedStatement statement, StatementKind kind) {
        this.sql = sql;
        this.statement = statement;
        this.kind = kind;
    }

    public SqlStatement(String sql, PairedValue source, ParseMode mode) {
        this.sql = sql;
        this.source = source;
        this.mode = mode;
    }

    public static SqlStatement parse(String sql) throws PrefixedException {
        return SqlParserUtil.parseStatement(sql, null);
    }

    public String getSql() {
        return sql;
    }

    public ParseMode getParseMode() {
        return mode;
    }

    public StatementKind getKind() {
        return kind;
    }

    public ParsedStatement getStatement() {
        return statement;
    }

    public InsertStatement getInsert() {
        return kind == StatementKind.INSERT ? (InsertStatement) statement : null;
    }

    public InsertStatement getUpsert() {
        return kind == StatementKind.UPSERT ? (InsertStatement) statement : null;
    }

    public UpdateStatement getUpdate() {
        return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
    }

    public DeleteStatement getDelete() {
        return statement instanceof DeleteStatement ? (DeleteStatement) statement : null;
    }

    public CreateTarget getCreateTable() {
        return createTarget;
    }

    // the table of a DROP TABLE, with IF EXISTS as its flag
    public CreateTarget getDropTable() {
        return kind == StatementKind.DROP ? createTarget : null;
    }

    public QueryNode getSelectCommand() {
        return statement instanceof QueryNode ? (QueryNode) statement : null;
    }

    public StoredProcedureCall getExecCall() {
        return statement instanceof StoredProcedureCall ? (StoredProcedureCall) statement : null;
    }

    // The tables the statement names directly (FROM list and joins, or its target), null when not parsed
    public List<TableRef> getTableRefs() {
        if (statement == null) {
            return null;
        }
        List<TableRef> refs = new java.util.ArrayList<TableRef>();
        if (statement instanceof FromListStatement) {
            refs.addAll(((FromListStatement) statement).getTables());
            for (JoinClause join : ((FromListStatement) statement).getJoins()) {
                refs.add(join.getTable());
            }
        } else if (statement.getTable() != null) {
            refs.add(statement.getTable());
        }
        return refs;
    }

    public StatementOption getOption() {
        throw new UnsupportedOperationException();
    }
}
