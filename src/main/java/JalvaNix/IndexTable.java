package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * sys_indexes (the columns of SYS_INDEXES.RSD): a row per key of each index that the ListIndices procedure reads
 * from the server's system:indexes; a primary index is one row without a column.
 */
class IndexTable extends SystemTable {
    IndexTable() throws Exception {
        super("sys_indexes");
    }

    @Override
    public void initColumns() throws Exception {
        ArrayList<Argument> list = new ArrayList<Argument>();
        for (String column : new String[] { "IndexName", "ColumnName", "CatalogName", "SchemaName", "TableName",
                "IsUnique:b", "IsPrimary:b", "Type", "SortOrder" }) {
            list.add(column.endsWith(":b") ? booleanColumn(list.size(), column.substring(0, column.length() - 2))
                    : stringColumn(list.size(), column, 512));
        }
        columns = list.toArray(new Argument[list.size()]);
    }

    @Override
    public List<ColumnDescriptor> fetchRows(ParseContext context, FilterCriteria predicate, PropertySet props)
            throws Exception {
        ConnectionInfo connection = context.getConnection();
        String tableName = getFilterValue(predicate, "TableName", props);
        List<ColumnDescriptor> rows = new ArrayList<ColumnDescriptor>();
        ResultSource indexes = connection.getSession().execute(new PreparedCommand("CALL ListIndices()"), null, 0);
        // ListIndices: id datastore_id namespace_id bucket_id scope_id keyspace_id index_key condition is_primary name
        // state using
        while (indexes.next()) {
            String table = (String) indexes.getValue(5);
            if (indexes.getValue(3) != null && !"_default".equals(indexes.getValue(4))) {
                table = indexes.getValue(3) + "." + indexes.getValue(4) + "." + table;
            }
            if (tableName != null && !tableName.equalsIgnoreCase(table)) {
                continue;
            }
            List<Object> keys = new ArrayList<Object>((List<?>) JsonEventParser.ValueBuilder
                    .parse(StringUtil.defaultIfNull((String) indexes.getValue(6), "[]")));
            if (keys.isEmpty()) {
                keys.add(null);
            }
            for (Object key : keys) {
                String column = key == null ? null : CouchbaseRestClient.unquote((String) key, null);
                boolean descending = column != null && column.toUpperCase().endsWith(" DESC");
                if (column != null) {
                    column = column.replaceAll("(?i)\\s+(ASC|DESC)$", "").replace("`", "");
                }
                rows.add(newRow(new Vector<Object>(Arrays.asList(indexes.getValue(9), column, connection.getCatalog(),
                        connection.getSchema(), table, "false", String.valueOf(indexes.getValue(8)),
                        indexes.getValue(11), column == null ? null : descending ? "D" : "A"))));
            }
        }
        indexes.close();
        return rows;
    }
}
