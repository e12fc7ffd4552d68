package JalvaNix;

public interface ColumnFilter {
    boolean accept(String table, String column);
}
