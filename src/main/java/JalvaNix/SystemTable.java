package JalvaNix;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public abstract class SystemTable {
    public static class NameFilter {
        public String pattern;
        public String value;
    }

    protected final String name;
    protected Argument[] columns;

    public SystemTable(String name) throws Exception {
        this.name = name;
    }

    public void initColumns() throws Exception {
    }

    public abstract List<ColumnDescriptor> fetchRows(ParseContext context, FilterCriteria predicate, PropertySet props)
            throws Exception;

    protected Argument stringColumn(int ordinal, String columnName, int size) {
        return new Argument(ordinal, null, null, name, columnName, Types.VARCHAR, size, size, 0, 0, true, true, false,
                true, false, false, false, null, null, null);
    }

    protected Argument booleanColumn(int ordinal, String columnName) {
        return new Argument(ordinal, null, null, name, columnName, Types.BOOLEAN, 5, 1, 0, 0, true, true, false,
                true, false, false, false, null, null, null);
    }

    public String getName() {
        return name;
    }

    public Argument[] getColumns() {
        return columns;
    }

    /** The value the WHERE condition requires of the column (column = value), or null. */
    protected String getFilterValue(FilterCriteria predicate, String columnName, PropertySet props) {
        return predicate.getValue(columnName, ComparisonOperator.EQUAL);
    }

    /** The column's LIKE pattern (as a glob) or required value in the WHERE condition. */
    protected NameFilter getNameFilter(FilterCriteria predicate, String columnName, PropertySet props) {
        NameFilter filter = new NameFilter();
        String like = predicate.getValue(columnName, ComparisonOperator.LIKE);
        filter.pattern = like == null ? null : like.replace('%', '*').replace('_', '?');
        filter.value = getFilterValue(predicate, columnName, props);
        return filter;
    }

    /** The columns asked for beyond the table's own: the engine asks for none. */
    protected RequestedColumn[] getRequestedColumns(ParseContext context) {
        return new RequestedColumn[0];
    }

    protected Argument[] selectColumns(Argument[] all, RequestedColumn[] requested) {
        return all;
    }

    /** A row as the table's rows are: its values by the column names. */
    protected ColumnDescriptor newRow(Vector values) {
        return new WrappedItem(new AttributeItem("", new AttributeSet(false, buildNameIndex(columns), values, null)), true);
    }

    protected HashMap buildNameIndex(Argument[] cols) {
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < cols.length; i++) {
            index.put(cols[i].getName(), Integer.valueOf(i));
        }
        return index;
    }

    protected void fillExtraColumns(RequestedColumn[] cols, Vector row, Object keyInfo) {
    }

    // Errors of what the source does not support give an empty list; the others are raised
    protected boolean shouldRethrow(ParseContext context, Exception e) {
        return !ErrorWrapper.isNotSupported(e);
    }
}
