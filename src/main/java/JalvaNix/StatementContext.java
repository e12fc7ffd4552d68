/*
 * Carries a statement together with the options it was parsed under, in one of two forms: a parsed
 * statement, or a SqlStatement with a mode and optional hints. Properties are attached separately
 * and stay null until set.
 */
package JalvaNix;

import java.util.Hashtable;

/** Statements along with their parse context. */
public class StatementContext {
    public StatementContext(ParsedStatement statement, StatementOptions context) {
        this.statement = statement;
        this.context = context;
    }
    public final StatementOptions context;
    public final ParsedStatement statement;
    private SqlStatement sql;
    private int mode;
    private Object hints;
    private Hashtable<String, Object> properties;

    /**
     * Options and hints default to null.
     */
    public StatementContext(SqlStatement sql, int mode) {
        this(sql, mode, null, null);
    }

    /**
     * Chains to the first constructor with no parsed statement, so statement is null on this path
     * and the given options become context.
     */
    public StatementContext(SqlStatement sql, int mode, StatementOptions options, Object hints) {
        this(null, options);
        this.sql = sql;
        this.mode = mode;
        this.hints = hints;
    }

    public SqlStatement getSql() {
        return sql;
    }

    public void setCommand(SqlStatement sql) {
        this.sql = sql;
    }

    public int getMode() {
        return mode;
    }

    public StatementOptions getOptions() {
        return context;
    }

    public Object getHints() {
        return hints;
    }

    public Hashtable<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Hashtable<String, Object> properties) {
        this.properties = properties;
    }
}
