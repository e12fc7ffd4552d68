package JalvaNix;

import java.util.ArrayList;

public final class TableSchemaReader {
    private TableSchemaReader() {
    }

    /**
     * The rows of a #TEMP table of the session's connection (column definitions: ColumnName, ColumnDataType, ...),
     * each as an item of its values by column name.
     */
    public static ColumnDescriptor[] readColumns(Session session, String table, String alias, String schema,
            boolean includeHidden, boolean failIfMissing) throws Exception {
        ConnectionInfo connection = session.getConnection().unwrap(ConnectionInfo.class);
        BatchRowReader rows = connection.getResultWriter().getKeys(TableRef.builder(table).build());
        TempTable temp = connection.getResultWriter().getTable(table, false);
        ArrayList<ColumnDescriptor> items = new ArrayList<ColumnDescriptor>();
        while (rows.next()) {
            WrappedItem item = new WrappedItem(new AttributeItem(), true);
            for (Argument column : temp.getColumns()) {
                item.set(column.getName(), rows.getString(rows.indexOf(column.getName())));
            }
            items.add(item);
        }
        return items.toArray(new ColumnDescriptor[items.size()]);
    }
}
