/*
 * Gathers result columns into a TableSchema as a column visitor reports each selected column with
 * its metadata. Star-expanded columns keep their metadata name but are dropped when hidden, or
 * when the filter rejects a pseudo column; other columns take their select alias. Each accepted
 * column is copied into a new Argument whose ordinal is the schema's column count at that moment.
 * With collectMissing set, columns without metadata get a placeholder VARCHAR description, and
 * column-not-found errors set the caller's fail flag.
 */
package JalvaNix;

public class ResultColumnCollector implements ColumnVisitor {

    private Exception lastException;
    private TableSchema collector;
    private boolean useDetail = false;
    private boolean collectMissing = false;
    private ColumnFilter filter;

    public ResultColumnCollector(boolean gatherMissing) {
        collector = new TableSchema();
        collectMissing = gatherMissing;
    }

    public void setUseDetail(boolean flag) {
        useDetail = flag;
    }

    public void setFilter(ColumnFilter candidate) {
        filter = candidate;
    }

    @Override
    public void collectRow(ParseContext context, TableRef table, SelectColumn col, Argument metadata) {

        if (collectMissing) {
            String parentName = table != null ? table.getName() : "";
            String colName = col.getName();
            if (metadata == null) {
                // Placeholder description for a column the source does not describe: ordinal -1,
                // VARCHAR, named after the column and its table, with an empty table name when
                // table is null.
                metadata = new Argument(-1, "", "", parentName, colName, java.sql.Types.VARCHAR, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
            }
        }

        boolean inc = true;
        String metaName = metadata.getColumnName();
        String outName = metadata.getTableName();
        // When a table is given, its alias replaces the metadata table name as the owner of the
        // result column.
        if (table != null) {
            outName = table.getAlias();
        }

        if (col instanceof StarExpression) {
            try {
                // The filter is consulted only for pseudo columns and only when one is set; a
                // missing IsPseudoColumn property is read as false through the default passed
                // here.
                if (StringUtil.toBoolean(metadata.getProperty("IsPseudoColumn"), false) && filter != null && !filter.accept(outName, metaName)) {
                    inc = false;
                } else if (metadata.isHidden()) {
                    inc = false;
                }
            } catch (Exception checkError) {
                lastException = checkError;
            }
        } else {
            // Non-star columns are named by their select alias rather than the metadata column
            // name.
            metaName = col.getAlias();
        }

        if (inc) {
            int nextOrdinal = collector.getColumnCount();
            Argument resultRow = buildRecord(nextOrdinal, metadata, outName, metaName);
            collector.addColumn(resultRow);
        }
    }

    @Override
    public void onRowError(ParseContext context, TableRef table, SelectColumn col, PrefixedException exc, boolean[] fail) {
        // Only a COLUMN_NOT_FOUND error code, and only while collecting missing columns, sets
        // fail[0]; other errors leave the flag as it was.
        if (collectMissing && StringUtil.contains(ErrorWrapper.getErrorCode(null, exc), "COLUMN_NOT_FOUND", false)) {
            fail[0] = true;
        }
    }

    public TableSchema getRows() {
        return collector;
    }

    public Exception getLastException() {
        return lastException;
    }

    private Argument buildRecord(int index, Argument column, String owner, String name) {
        Argument resultRow = null;

        // In detail mode the queryable flag is forced to true and the auto-increment and primary
        // key flags to false; otherwise all three are copied from the source metadata.
        if (useDetail) {
            resultRow = new Argument(
                index,
                column.getCatalog(),
                column.getSchema(),
                column.getTableName(),
                owner,
                name,
                name,
                column.getDataType(),
                column.getTypeName(),
                column.getColumnSize(),
                column.getPrecision(),
                column.getScale(),
                column.isNullable(),
                column.isReadOnly(),
                column.isHidden(),
                true,
                column.isComputed(),
                false,
                false,
                column.getDefaultValue(),
                column.getDescription(),
                PairListUtil.fromSettings(column));
        } else {
            resultRow = new Argument(index, column.getCatalog(), column.getSchema(), column.getTableName(), owner, name,
                    name,
                    column.getDataType(), column.getTypeName(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isNullable(), column.isReadOnly(), column.isHidden(), column.isQueryable(), column.isComputed(), column.isAutoIncrement(), column.isPrimaryKey(), column.getDefaultValue(), column.getDescription(), PairListUtil.fromSettings(column));
        }

        return resultRow;
    }
}
