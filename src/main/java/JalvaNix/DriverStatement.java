package JalvaNix;

/** A statement bound to a connection of the driver; run() runs it through the connection's pipeline. */
public class DriverStatement {
    private final ConnectionInfo connection;
    private final StatementContext context;

    public DriverStatement(StatementContext context) {
        this(null, context);
    }

    public DriverStatement(ConnectionInfo connection, StatementContext context) {
        this.connection = connection;
        this.context = context;
    }

    public StatementContext getContext() {
        return context;
    }

    public ResultSource run(ParameterList parameters) throws Exception {
        SqlStatement sql = context.getSql();
        if (sql.getSql() == null) {
            sql = new SqlStatement(sql.getStatement().toString(), sql.getStatement(), sql.getKind());
        }
        return ((JdbcConnection) connection).execute(sql, parameters, context.getMode(), 0);
    }
}
