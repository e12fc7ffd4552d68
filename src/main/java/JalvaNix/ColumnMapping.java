package JalvaNix;

public class ColumnMapping {
    public String[] columnNames;
    public Argument[] columns;
    public int[] ordinals;
    public Argument[] sourceColumns;
    public Argument[] targetColumns;

    public ColumnMapping(BatchRowReader reader, ExpressionList<SelectColumn> sourceList,
            ExpressionList<SelectColumn> targetList, SqlCondition filter, ConnectionInfo connection,
            boolean bulk) {
        // column i of the statement: its name, its column (the caller sets it) and where the reader holds its value
        int count = Math.max(sourceList.size(), targetList.size());
        columnNames = new String[count];
        columns = new Argument[count];
        ordinals = new int[count];
        for (int i = 0; i < count; i++) {
            SelectColumn source = i < sourceList.size() ? sourceList.get(i) : null;
            columnNames[i] = (i < targetList.size() ? targetList.get(i) : source).getName();
            int ordinal = reader.indexOf(source == null || source instanceof StarExpression ? columnNames[i] : source.getName());
            ordinals[i] = ordinal < 0 ? i : ordinal;
        }
    }

    public SqlStatement statement;

    // The columns a result gives for a statement; the statement's own columns are resolved later
    public ColumnMapping(SqlStatement source, Argument[] sourceColumns) {
        this.statement = source;
        this.sourceColumns = sourceColumns;
    }
}
