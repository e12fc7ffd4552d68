package JalvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The system tables of the procedures: sys_procedures (one row per procedure that is not hidden) and
 * sys_procedureparameters (its inputs, Direction procedureColumnIn, and outputs, procedureColumnResult), from the
 * info of each procedure's script.
 */
class ProcedureTable extends SystemTable {
    static final String[] NAMES = { "sys_procedures", "sys_procedureparameters" };

    ProcedureTable(String name) throws Exception {
        super(name.toLowerCase());
    }

    @Override
    public void initColumns() throws Exception {
        String[] names = name.equals("sys_procedures")
                ? new String[] { "CatalogName", "SchemaName", "ProcedureName", "Description", "ProcedureType" }
                : new String[] { "CatalogName", "SchemaName", "ProcedureName", "ColumnName", "Direction:i",
                        "DataTypeName", "DataType:i", "Length:i", "IsNullable:b", "IsRequired:b", "Description",
                        "Ordinal:i" };
        ArrayList<Argument> list = new ArrayList<Argument>();
        for (String column : names) {
            String columnName = column.replaceAll(":.$", "");
            list.add(column.endsWith(":b") ? booleanColumn(list.size(), columnName)
                    : column.endsWith(":i") ? new Argument(list.size(), null, null, name, columnName, Types.INTEGER,
                            11, 10, 0, 0, true, true, false, true, false, false, false, null, null, null)
                    : stringColumn(list.size(), columnName, 512));
        }
        columns = list.toArray(new Argument[list.size()]);
    }

    @Override
    public List<ColumnDescriptor> fetchRows(ParseContext context, FilterCriteria predicate, PropertySet props)
            throws Exception {
        String catalog = context.getConnection().getCatalog();
        String schema = context.getConnection().getSchema();
        String wanted = getFilterValue(predicate, "ProcedureName", props);
        List<ColumnDescriptor> rows = new ArrayList<ColumnDescriptor>();
        for (String procedure : BaseStatement.ProcedureMetadata.getProcedureNames()) {
            if (wanted != null && !procedure.equalsIgnoreCase(wanted)) {
                continue;
            }
            if (name.equals("sys_procedures")) {
                AttributeItem info = BaseStatement.ProcedureMetadata.info(procedure).get(0);
                rows.add(row(catalog, schema, procedure,
                        StringUtil.defaultIfNull(info.getValue("desc"), info.getValue("description")),
                        "STOREDPROCEDURE"));
                continue;
            }
            int ordinal = 0;
            for (ResultColumn c : new BaseStatement.ProcedureMetadata().getProcedureColumns(catalog, schema, procedure)) {
                String type = c.getAttribute("type");
                int sqlType = type.startsWith("bool") ? Types.BOOLEAN : TypeUtil.toSqlType(type);
                rows.add(row(catalog, schema, procedure, c.getName(), "" + c.getColumnType(), type,
                        "" + (sqlType == -99 ? Types.VARCHAR : sqlType), "2000", "" + !c.isRequired(),
                        "" + c.isRequired(), c.getDescription(), "" + ++ordinal));
            }
        }
        return rows;
    }

    private ColumnDescriptor row(String... values) {
        return newRow(new Vector<String>(Arrays.asList(values)));
    }
}
