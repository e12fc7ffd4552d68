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

    protected String getFilterValue(FilterCriteria predicate, String columnName, PropertySet props) {
        throw new UnsupportedOperationException();
    }

    protected NameFilter getNameFilter(FilterCriteria predicate, String columnName, PropertySet props) {
        throw new UnsupportedOperationException();
    }

    protected RequestedColumn[] getRequestedColumns(ParseContext context) {
        throw new UnsupportedOperationException();
    }

    protected Argument[] selectColumns(Argument[] all, RequestedColumn[] requested) {
        throw new UnsupportedOperationException();
    }

    protected HashMap buildNameIndex(Argument[] cols) {
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < cols.length; i++) {
            index.put(cols[i].getName(), Integer.valueOf(i));
        }
        return index;
    }

    protected void fillExtraColumns(RequestedColumn[] cols, Vector row, Object keyInfo) {
        throw new UnsupportedOperationException();
    }

    protected boolean shouldRethrow(ParseContext context, Exception e) {
        throw new UnsupportedOperationException();
    }
}
