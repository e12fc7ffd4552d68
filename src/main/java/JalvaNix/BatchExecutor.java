/*
 * Inserts every row of a result source into a table through one prepared, parameterized INSERT,
 * first setting up and creating the table when option 1 is both present and enabled. The INSERT
 * names the source's columns and binds them to positional parameters @p1..@pN. It is prepared and
 * opened once, then executed per row with a reused parameter list.
 */
package JalvaNix;

public class BatchExecutor implements BatchHandler {
    Session session;

    public BatchExecutor(Session session) {
        this.session = session;
    }

    @Override
    public BatchResult executeBatch(ResultSource dataSet, TableRef table,
            BatchOptions options) throws Exception {
        BatchResult result = new BatchResult();

        if (options.has(1) && options.isEnabled(1)) {
            TableSetup.prepareTable(session, table);
            TableSetup.createTable(session, table, dataSet.getColumns(), null,
                    null, options);
        }

        PreparedCommand command = session.prepare(new QueryRequest(SqlStatement.parse(buildParamQuery(table, dataSet.getColumns())), 1));
        session.open(command);

        ParameterList parameters = new ParameterList();
        int count = 0;

        while (dataSet.next()) {
            // bind each value of the row to its positional parameter @p1..@pN
            for (int i = 0; i < dataSet.getColumns().length; i++) {
                parameters.add(new Parameter("@p" + (i + 1), dataSet.getValue(i)));
            }

            try {
                session.execute(command, parameters, 0);
            } catch (Exception e) {
                // A later failure overwrites an earlier one, so only the last error survives, and
                // the loop goes on to the next row.
                result.error = e;
            }
            
            // Rows whose execution failed are counted too, so count equals the number of rows
            // read.
            count++;
            // Without clearing, the second row would carry 2N parameters, with the first row's
            // values still bound under the same names.
            parameters.clear();
        }

        result.count = count;
        return result;
    }

    private String buildParamQuery(TableRef table, Argument[] args)
            throws Exception {
        ExpressionList columns = new ExpressionList<>();

        for (int i = 0; i < args.length; i++) {
            // For columns (id, name) this yields id = @p1, name = @p2, the same order executeBatch
            // binds values in.
            columns.add(new Identifier(args[i].getName(), new ColumnExpression(
                    "@p" + (i + 1))));
        }

        InsertStatement query = new InsertStatement(null);
        query.setTable(table);
        query.setFields(columns);
        return QueryOptions.getDefault().format(query);
    }

}
