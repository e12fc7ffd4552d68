package JalvaNix;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs a CALL of a procedure: its script, with the CALL's arguments as the script's inputs in the order of the
 * procedure's input columns. The rows the script pushes are the result: the procedure's outputs as its columns, then
 * any other value the rows carry.
 */
public class ProcedureExecutor implements Executor {
    private final ConnectionInfo connection;

    public ProcedureExecutor(ConnectionInfo connection) {
        this.connection = connection;
    }

    @Override
    public ResultSource execute(DriverStatement statement, ParameterList parameters, OptionSet options) throws Exception {
        StatementContext context = statement.getContext();
        TableRef name = (TableRef) context.getProperties().get("SpName");
        ProcedureLoader loader = new ProcedureLoader(null, null);
        ProcedureDef definition = loader.load(name.getName() + ".rsb", 2);
        if (definition == null) {
            throw ErrorWrapper.create(ErrorCategory.STMT, "The procedure '{0}' does not exist.",
                    new Object[] { name.getName() });
        }
        ResultColumn[] columns = ((BaseStatement.ProcedureMetadata) context.getProperties().get("DataMetadata"))
                .getProcedureColumns(name.getCatalog(), name.getSchema(), name.getName());
        ParsedStatement call = context.getSql().getStatement();
        ExpressionList arguments = call instanceof CallStatement ? call.getExpressions() : new ExpressionList();
        Hashtable<String, Object> inputs = new Hashtable<String, Object>();
        ArrayList<Argument> outputs = new ArrayList<Argument>();
        int position = 0;
        for (ResultColumn column : columns) {
            int kind = column.getColumnType();
            if (kind == DatabaseMetaData.procedureColumnIn || kind == DatabaseMetaData.procedureColumnInOut) {
                String value = position < arguments.size() ? valueOf((Expression) arguments.get(position)) : null;
                if (value != null) {
                    inputs.put(column.getName(), value);
                }
                position++;
            }
            if (kind != DatabaseMetaData.procedureColumnIn) {
                outputs.add(column(outputs.size(), name.getName(), column.getName()));
            }
        }

        ProcedureOutput output = new ProcedureOutput();
        ODataRequest request = (ODataRequest) loader.compile(CallBuilder.build(name.getName(), inputs), output);
        request.storeObject("connection", connection);
        request.storeObject("statestore", new ObjectStore());
        loader.run(request, definition);

        ArrayList<List<String>> rows = new ArrayList<List<String>>();
        for (AttributeItem row : output.getRows()) {
            List<String> pairs = Driver.pairsOf(row);
            rows.add(pairs);
            for (int i = 0; i < pairs.size(); i += 2) {
                if (find(outputs, pairs.get(i)) < 0 && !pairs.get(i).startsWith("_")) {
                    outputs.add(column(outputs.size(), name.getName(), pairs.get(i)));
                }
            }
        }
        QueryResult result = new QueryResult(outputs.toArray(new Argument[outputs.size()]));
        for (List<String> pairs : rows) {
            Object[] values = new Object[outputs.size()];
            for (int i = 0; i < pairs.size(); i += 2) {
                int at = find(outputs, pairs.get(i));
                if (at >= 0) {
                    values[at] = pairs.get(i + 1);
                }
            }
            result.addRow(values);
        }
        return result;
    }

    // The text of an argument: a literal's value (null for NULL), else the expression as written
    private static String valueOf(Expression argument) {
        if (argument instanceof ColumnExpression && !argument.isParameter()) {
            Value value = ((ColumnExpression) argument).getValue();
            return value == null ? null : value.asString(null);
        }
        return argument == null || argument.isParameter() ? null : argument.toString();
    }

    private static Argument column(int ordinal, String procedure, String name) {
        return new Argument(ordinal, null, null, procedure, name, Types.VARCHAR, 2000, 2000, 0, 0, true, true, false,
                true, false, false, false, null, null, null);
    }

    private static int find(ArrayList<Argument> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
