package JalvaNix;

public class ExecutionContext {
    // The columns a SELECT names, in its order, from the result's columns; none (all as they come) for * or no SELECT
    public void resolveColumns(ColumnMapping mapping) throws Exception {
        QueryNode query = mapping.statement == null ? null : mapping.statement.getSelectCommand();
        if (query == null) {
            return;
        }
        java.util.List<Argument> targets = new java.util.ArrayList<Argument>();
        for (SelectColumn column : query.getColumns()) {
            if (column instanceof StarExpression) {
                return;
            }
            for (Argument source : mapping.sourceColumns) {
                if (StringUtil.equalsIgnoreCase(source.getName(), column.getName())) {
                    targets.add(source);
                    break;
                }
            }
        }
        mapping.targetColumns = targets.toArray(new Argument[targets.size()]);
    }
}
