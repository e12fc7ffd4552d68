package JalvaNix;

public interface ColumnVisitor {
    void collectRow(ParseContext context, TableRef table, SelectColumn column, Argument metadata);

    void onRowError(ParseContext context, TableRef table, SelectColumn column, PrefixedException error, boolean[] fail);
}
