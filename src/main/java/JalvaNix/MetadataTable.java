package JalvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The system tables over the connection's metadata: sys_tables (the tables that SYS_TABLES.RSD lists),
 * sys_tablecolumns (the columns of SYS_TABLECOLUMNS.RSD), sys_primarykeys and sys_foreignkeys.
 */
class MetadataTable extends SystemTable {
    static final String[] NAMES = { "sys_tables", "sys_tablecolumns", "sys_primarykeys", "sys_foreignkeys" };

    MetadataTable(String name) throws Exception {
        super(name.toLowerCase());
    }

    @Override
    public void initColumns() throws Exception {
        ArrayList<Argument> list = new ArrayList<Argument>();
        String[] names;
        switch (name) {
            case "sys_tables":
                names = new String[] { "CatalogName", "SchemaName", "TableName", "TableType", "Description", "IsUpdateable:b" };
                break;
            case "sys_tablecolumns":
                names = new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName", "DataTypeName",
                        "DataType:i", "Length:i", "NumericPrecision:i", "NumericScale:i", "IsNullable:b", "Description",
                        "Ordinal:i", "IsAutoIncrement:b", "IsGeneratedColumn:b", "IsHidden:b", "IsReadOnly:b", "IsKey:b" };
                break;
            case "sys_primarykeys":
                names = new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName", "KeySeq:i", "KeyName" };
                break;
            default:
                names = new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName", "PrimaryKeyName",
                        "ForeignKeyName", "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName",
                        "ReferencedColumnName", "ForeignKeyType" };
        }
        for (String column : names) {
            int ordinal = list.size();
            list.add(column.endsWith(":b") ? booleanColumn(ordinal, column.substring(0, column.length() - 2))
                    : column.endsWith(":i") ? intColumn(ordinal, column.substring(0, column.length() - 2))
                    : stringColumn(ordinal, column, 512));
        }
        columns = list.toArray(new Argument[list.size()]);
        super.initColumns();
    }

    private Argument intColumn(int ordinal, String columnName) {
        return new Argument(ordinal, null, null, name, columnName, Types.INTEGER, 11, 10, 0, 0, true, true, false,
                true, false, false, false, null, null, null);
    }

    @Override
    public List<ColumnDescriptor> fetchRows(ParseContext context, FilterCriteria predicate, PropertySet props)
            throws Exception {
        ConnectionInfo connection = context.getConnection();
        String catalog = connection.getCatalog();
        String schema = connection.getSchema();
        String tableName = getFilterValue(predicate, "TableName", props);
        List<ColumnDescriptor> rows = new ArrayList<ColumnDescriptor>();
        if (name.equals("sys_tables")) {
            for (TableInfo table : connection.listTables(true)) {
                if (tableName == null || table.getName().equalsIgnoreCase(tableName)) {
                    rows.add(row(catalog, schema, table.getName(), table.getTableType(), table.getDescription(),
                            StringUtil.defaultIfNull(table.getProperty("IsUpdateable"), "false")));
                }
            }
        } else if (name.equals("sys_tablecolumns")) {
            for (TableInfo table : connection.listTables(true)) {
                if (tableName != null && !table.getName().equalsIgnoreCase(tableName)) {
                    continue;
                }
                for (Argument c : connection.findColumns(catalog, schema, table.getName())) {
                    rows.add(row(catalog, schema, table.getName(), c.getName(), c.getTypeName(), "" + c.getDataType(),
                            "" + c.getColumnSize(), "" + c.getPrecision(), "" + c.getScale(), "" + c.isNullable(),
                            c.getDescription(), "" + c.getOrdinal(), "false", "false", "" + c.isHidden(),
                            "" + c.isReadOnly(), "" + c.isPrimaryKey()));
                }
            }
        } else if (name.equals("sys_primarykeys")) {
            int seq = 0;
            String table = null;
            for (KeyColumnInfo key : connection.getKeyColumns(catalog, schema, tableName, new KeyQueryOptions())) {
                seq = key.getTable().equals(table) ? seq + 1 : 1;
                table = key.getTable();
                rows.add(row(key.getCatalog(), key.getSchema(), table, key.getColumn(), "" + seq, key.getKeyName()));
            }
        } else {
            for (ForeignKeyInfo key : connection.getForeignKeys(catalog, schema, tableName, 1, true)) {
                rows.add(row(key.getCatalog(), key.getSchema(), key.getTable(), key.getColumn(),
                        key.getPrimaryKeyName(), key.getForeignKeyName(), catalog, schema, key.getReferencedTable(),
                        key.getReferencedColumn(), "FOREIGNKEY_TYPE_IMPORT"));
            }
        }
        return rows;
    }

    private ColumnDescriptor row(String... values) {
        return newRow(new Vector<String>(Arrays.asList(values)));
    }
}
