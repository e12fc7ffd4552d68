package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColumnList {
    private final List<ResultColumn> columns = new ArrayList<ResultColumn>();

    public ColumnList() {
    }

    public ColumnList(ResultColumn[] columns) {
        if (columns != null) {
            this.columns.addAll(Arrays.asList(columns));
        }
    }

    public int size() {
        return columns.size();
    }

    public ResultColumn get(int index) {
        return columns.get(index);
    }

    public ResultColumn getColumn(int index) {
        return columns.get(index);
    }

    public String getName(int index) {
        return columns.get(index).getName();
    }

    public void add(ResultColumn column) {
        columns.add(column);
    }

    public void remove(ResultColumn column) {
        columns.remove(column);
    }

    public Iterable<ResultColumn> columns() {
        return new ArrayList<ResultColumn>(columns);
    }

    public List<ResultColumn> toList() {
        return new ArrayList<ResultColumn>(columns);
    }
}
