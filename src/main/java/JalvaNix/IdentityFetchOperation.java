/*
 * Returns the identity value for the connection. prepare asks the connection's function catalog
 * whether SCOPE_IDENTITY is available and stores the answer. buildStatement relies on that flag,
 * so prepare has to run first, otherwise the flag stays false. When the function is available, the
 * query is run through a ResultStatement. Otherwise, an IdentityResult is compiled over an
 * operation built with no arguments.
 */
package JalvaNix;

import java.util.Vector;

/**
 * A statement that returns the identity value for this connection
 */
class IdentityFetchOperation extends BaseStatement
{
    private boolean scopeIdentity = false;

    @Override
    public void prepare() throws Exception {
        // Is SCOPE_IDENTITY available ?
        scopeIdentity = ((connection.getFunctionCatalog().find(new FunctionCall("SCOPE_IDENTITY",
                new ExpressionList<Expression>()))).isAvailable()) ? true : false;
    }

    /**
     * Build the operation that fetches the identity value.
     */
    @Override
    public ResultSource buildStatement() throws Exception {
        if (scopeIdentity) {
            ResultStatement stmt = new ResultStatement();
            stmt.setConnection(connection);
            stmt.setQuery(query);
            stmt.setMode(1);
            stmt.initialize();

            return stmt.toOperation();
        } else {
            ResultSource body = new OperationFactory(connection, null).create(new Argument[0],
                    new Vector()).getOperation();

            OptionSet optionSet = new OptionSet(connection, null, new Argument[0]);
            // The identity result runs with the source's own function resolution disabled.
            optionSet.setOption(Option.SourceResolvesFunctions, "Disable");

            IdentityResult exec = new IdentityResult(connection, query.getStatement(), body);
            // The result key is built from the body operation's key, so the result is keyed like
            // its body.
            exec.setResultKey(new ResultKey(body.getResultKey()));
            exec.setOptions(optionSet);
            exec.setLazy(false);
            exec.compile();

            return exec;
        }
    }
}
