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
    public void collectRow(QueryContext context, TableRef table, SelectColumn col, Column metadata) {

        if (collectMissing) {
            String parentName = table != null ? table.getName() : "";
            String colName = col.getName();
            if (metadata == null) {
                metadata = new Column(-1, "", "", parentName, colName, 12, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
            }
        }

        boolean inc = true;
        String metaName = metadata.getColumnName();
        String outName = metadata.getTableName();
        if (table != null) {
            outName = table.getAlias();
        }

        if (col instanceof StarExpression) {
            try {
                if (StringUtils.toBoolean(metadata.getProperty("IsPseudoColumn"), false) && filter != null && !filter.accept(outName, metaName)) {
                    inc = false;
                } else if (metadata.isHidden()) {
                    inc = false;
                }
            } catch (Exception ache) {
                lastException = ache;
            }
        } else {
            metaName = col.getAlias();
        }

        if (inc) {
            int nextOrdinal = collector.getColumnCount();
            ColumnInfo resultRow = buildRecord(nextOrdinal, metadata, outName, metaName);
            collector.addColumn(resultRow);
        }
    }

    @Override
    public void onRowError(QueryContext context, TableRef table, SelectColumn col, ProcedureException exc, boolean[] fail) {
        if (collectMissing && StringUtils.contains(ErrorFormatter.getErrorCode((ErrorDetails) null, (Throwable) exc), "COLUMN_NOT_FOUND")) {
            fail[0] = true;
        }
    }

    public TableSchema getRows() {
        return collector;
    }

    public Exception getLastException() {
        return lastException;
    }

    private ColumnInfo buildRecord(int index, Column column, String owner, String name) {
        ColumnInfo resultRow = null;

        if (useDetail) {
            resultRow = new ColumnInfo(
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
                PairListUtil.fromSettings((ColumnProperties) column));
        } else {
            resultRow = new ColumnInfo(index, column.getCatalog(), column.getSchema(), column.getTableName(), owner, name,
                    name,
                    column.getDataType(), column.getTypeName(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isNullable(), column.isReadOnly(), column.isHidden(), column.isQueryable(), column.isComputed(), column.isAutoIncrement(), column.isKey(), column.getDefaultValue(), column.getDescription(), PairListUtil.fromSettings((ColumnProperties) column));
        }

        return resultRow;
    }
}
