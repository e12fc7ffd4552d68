package JalvaNix;

public class ColumnMapping {
    public String[] columnNames;
    public Argument[] columns;
    public int[] ordinals;
    public Argument[] sourceColumns;
    public Argument[] targetColumns;

    public ColumnMapping(BatchRowReader reader, ExpressionList<SelectColumn> sourceList,
            ExpressionList<SelectColumn> targetList, AbstractConnectionHandler filter, ConnectionInfo connection,
            boolean bulk) {
        throw new UnsupportedOperationException();
    }

    public ColumnMapping(SqlStatement source, Argument[] targetColumns) {
        throw new UnsupportedOperationException();
    }
}
