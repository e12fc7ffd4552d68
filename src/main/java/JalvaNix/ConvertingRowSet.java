/*
 * Wraps another ResultSource and passes its rows through unchanged while rewriting the column
 * metadata and, for columns whose type is overridden, the values. getColumns builds the adjusted
 * metadata once and caches it. While doing so it records per-column value processors, which
 * getValue then applies on reads. Row movement, null checks, counts, listeners and close all go
 * straight to the wrapped source. Metadata is adjusted from three inputs: a table schema that
 * supplies nullability, column overrides matched by name that set type, precision, scale and
 * nullability, and conversion options that widen long string and binary columns.
 */
package JalvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** Row set which applies value conversions */
public class ConvertingRowSet implements ResultSource {

	private ConversionOptions options;
    private ResultSource inner;
    /**
     * Built on the first getColumns call and returned as-is afterwards; null until then.
     */
    private Argument[] cachedColumns;
    private TableSchema columnFilter;
    private ExpressionList<ColumnOverride> columnOverrides;
    /**
     * Maps a column index and target SQL type to a value processor. It stays null unless an
     * override actually changes some column's type, which lets getValue skip lookups entirely.
     */
    private ValueProcessorMap typeFormats;
    private ValueFormat defaultFormat;
    /**
     * When true, every column is reported nullable whatever the source, schema or overrides say.
     */
    private boolean allColumnsNullable;

    /** Create a converting row set. */
    public ConvertingRowSet(ResultSource inner, TableSchema columnFilter, ExpressionList<ColumnOverride> columnOverrides, ConversionOptions options, boolean allNullable) {
        this.inner = inner;
        this.columnFilter = columnFilter;
        this.columnOverrides = columnOverrides;
        this.cachedColumns = null;
        this.options      = options;
        this.allColumnsNullable = allNullable;
    }

    // {{ Operation implementation

    @Override
    public boolean hasRows() throws Exception {
        return inner.hasRows();
    }

    @Override
    public boolean next() throws Exception {
        return inner.next();
    }

    @Override
    public boolean isNullAt(int argno) throws Exception {
        return inner.isNullAt(argno);
    }

    @Override
    public void close() throws Exception {
        inner.close();
    }

    /** Get a potentially coerced and trimmed set of column data. */
    @Override
    public Argument[] getColumns() throws Exception {
        if (cachedColumns == null) {
            // No conversion needed;  use the original data.

            if (columnFilter == null && columnOverrides == null) {
                // Without a filter or overrides the wrapped source's own array is cached, though
                // the length passes below may still replace it.
                cachedColumns = inner.getColumns();
            }

            // See if any columns need to differ from the original copy.

            else {

                List<Argument> updated = new ArrayList<>();
                Argument[] originals = inner.getColumns();
                for (int n = 0; n < originals.length; n++) {
                    Argument original = originals[n];
                    ColumnOverride override = findColumnOverride(original.getColumnName());
                    Argument replacement = null;
                    if (columnFilter != null) {
                        replacement = columnFilter.hasColumn(original.getColumnName()) ? columnFilter.getColumn(original.getColumnName()) : null;
                    }
                    // A column is kept untouched only when nothing would change it: there is no
                    // override, the schema entry is absent or agrees on nullability, and
                    // nullability is not forced. For example, a source column with nullable=false
                    // and a schema entry with nullable=true is rebuilt.
                    if ((override == null) && (replacement == null || original.isNullable() == replacement.isNullable()) && !allColumnsNullable) {
                        updated.add(original);
                        continue;
                    }

                    // Replace the original column with the filtered version.

                    boolean nullability = original.isNullable();
                    // Nullability is taken from the override first, then from the schema entry,
                    // then from the source; the all-nullable flag then wins over all of them.
                    if (override != null) {
                        nullability = override.nullable;
                    } else if (replacement != null) {
                        nullability = replacement.isNullable();
                    }
                    if (allColumnsNullable) {nullability = true;}

                    List<String> attrs = PairListUtil.fromSettings(original);
                    int dataType  = original.getDataType();
                    if (override != null && !StringUtil.isNullOrEmpty(override.dataType)) {
                        // A processor is registered only when the overridden type really differs.
                        // It is keyed by this column's position n and converts from the source
                        // type to the new one; an override naming the same type leaves values
                        // alone.
                        if (dataType != TypeUtil.toSqlType(override.dataType)) {
                            dataType = TypeUtil.toSqlType(override.dataType);
                            if (typeFormats == null) {typeFormats = new ValueProcessorMap(originals.length);}
                            typeFormats.put(n, dataType, ValueProcessors.create(original.getDataType(), dataType, getDefaultFormat()));
                            attrs.add("IsSpecifiedColumnDataType"); attrs.add("true");
                        }
                    }
                    int precision = original.getPrecision();
                    int scale     = original.getScale();
                    int charOctet = original.getDisplaySize();
                    // For large types, precision and scale are fixed at 255 and an override
                    // precision goes into the display size instead, with unparsable text giving 0.
                    // For other types, an unparsable override precision falls back to 255 and an
                    // unparsable scale to 0.
                    if (TypeChecks.isLargeType(dataType)) {
                        precision = 255; scale = 255;
                        if (override != null && !StringUtil.isNullOrEmpty(override.precision)) {
                            charOctet = StringUtil.toInt(override.precision, 0);
                        }
                    } else {
                        if (override != null && !StringUtil.isNullOrEmpty(override.precision)) {
                            precision = StringUtil.toInt(override.precision, 255);
                        }
                        if (override != null && !StringUtil.isNullOrEmpty(override.scale)) {
                            scale = StringUtil.toInt(override.scale, 0);
                        }
                    }

                    // The rebuilt column copies every other attribute from the source; only the
                    // type, precision, scale, display size, nullable flag and attribute list may
                    // differ.
                    Argument column = new Argument(
                        original.getName(), original.getLabel(), original.getTableName(),
                        original.getSchemaName(), original.getCatalogName(),
                        original.getColumnName(), original.getTypeName(),
                        dataType, original.getClassName(),
                        precision, scale, charOctet,
                        original.getNullability(), original.isSearchable(),
                        original.isCurrency(), original.isWritable(), original.isReadOnly(),
                        nullability,
                        original.isCaseSensitive(), original.isSigned(), original.isAutoIncrement(),
                        attrs
                    );

                    updated.add(column);
                }

                // The rebuilt list keeps the source's column order and count, so index n in
                // typeFormats still matches the column index used by getValue.
                cachedColumns = updated.toArray(new Argument[updated.size()]);
            }

            // Give long strings an unbounded precision.

            if (this.options.maxStringLength > 0) {
                // Non-nullable VARCHAR, CHAR or CLOB columns whose precision exceeds the limit get
                // Integer.MAX_VALUE precision. For example, with a limit of 4000 a non-nullable
                // VARCHAR of 8000 is widened, while a nullable one, or one of exactly 4000, stays
                // as it is. A new list is built, so the cached array is replaced rather than
                // edited.
                List<Argument> stripped = new ArrayList<>();
                for (Argument column : cachedColumns) {
                    if ((column.getDataType() == Types.VARCHAR ||
                         column.getDataType() == Types.CHAR ||
                         column.getDataType() == Types.CLOB
                        ) && !column.isNullable() && column.getPrecision() > this.options.maxStringLength) {

                        stripped.add(new Argument(
                            column.getName(), column.getLabel(), column.getTableName(),
                            column.getSchemaName(), column.getCatalogName(),
                            column.getColumnName(), column.getTypeName(),
                            column.getDataType(), column.getClassName(),
                            Integer.MAX_VALUE, column.getScale(), column.getDisplaySize(),
                            column.getNullability(), column.isSearchable(),
                            column.isCurrency(), column.isWritable(), column.isReadOnly(),
                            column.isNullable(), column.isCaseSensitive(),
                            column.isSigned(), column.isAutoIncrement(),
                            PairListUtil.fromSettings(column)
                        ));
                    } else {
                        stripped.add(column);
                    }
                }
                cachedColumns = stripped.toArray(new Argument[stripped.size()]);
            }

            // Give long binaries an unbounded precision.

            if (this.options.maxBinaryLength > 0) {
                // Applies the same widening to non-nullable BINARY and VARBINARY columns, measured
                // against the binary limit.
                List<Argument> stripped = new ArrayList<>();
                for (Argument column : cachedColumns) {
                    if ((column.getDataType() == Types.VARBINARY ||
                         column.getDataType() == Types.BINARY) &&
                        !column.isNullable() && column.getPrecision() > this.options.maxBinaryLength) {

                        stripped.add(new Argument(
                            column.getName(), column.getLabel(), column.getTableName(),
                            column.getSchemaName(), column.getCatalogName(),
                            column.getColumnName(), column.getTypeName(),
                            column.getDataType(), column.getClassName(),
                            Integer.MAX_VALUE, column.getScale(), column.getDisplaySize(),
                            column.getNullability(), column.isSearchable(),
                            column.isCurrency(), column.isWritable(), column.isReadOnly(),
                            column.isNullable(), column.isCaseSensitive(),
                            column.isSigned(), column.isAutoIncrement(),
                            PairListUtil.fromSettings(column)
                        ));
                    } else {
                        stripped.add(column);
                    }
                }
                cachedColumns = stripped.toArray(new Argument[stripped.size()]);
            }
        }

        return cachedColumns;
    }

    @Override
    public Object getValue(int argno) throws Exception {
        // typeFormats is only filled while getColumns runs, so values pass through unconverted
        // until the metadata has been built.
        if (typeFormats != null) {
            Argument[] columns = getColumns();
            // The lookup uses the column's reported type, which after an override is the new type
            // and matches the key stored in getColumns.
            ValueProcessor formatter = typeFormats.get(argno, columns[argno].getDataType());
            if (formatter != null) {
                // A NOOP processor means the wrapped source is asked for the value directly in the
                // target type. Any other processor converts the raw value using the options.
                if (ValueProcessors.NOOP.equals(formatter)) {
                    return inner.getValue(argno, columns[argno].getDataType());
                } else {
                    return formatter.process(inner.getValue(argno), options);
                }
            }
        }
        return inner.getValue(argno);
    }

    @Override
    public Object getValue(int argno, int paramType) throws Exception {
        if (typeFormats != null) {
            ValueProcessor formatter = typeFormats.get(argno, paramType);
            // Here the caller names the type. A processor registered for that index and type
            // converts the raw value, while a NOOP or missing processor defers to the wrapped
            // source's typed read.
            if (formatter != null && !ValueProcessors.NOOP.equals(formatter)) {
                return formatter.process(inner.getValue(argno), options);
            }
        }

        return inner.getValue(argno, paramType);
    }

    @Override
    public int getColumnCount() {
        return inner.getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        return inner.getRowCount();
    }

    @Override
    public void setListener(RowListener listener) {
        inner.setListener(listener);
    }

    // }}

    // {{ Helpers

    /** Find a column override with the given name, if it exists. */
    private ColumnOverride findColumnOverride(String name) {

        if (this.columnOverrides == null) {return null;}

        // The first override in list order whose name matches wins; later matches are ignored.
        for (ColumnOverride override : this.columnOverrides) {
            if (StringUtil.matches(name, override.columnName)) {
                return override;
            }
        }

        return null;
    }

    /** @return A value formatter configured to output DEFAULT formatted values. */
    private ValueFormat getDefaultFormat() {
        // Fetched once and reused; only reached when a type override needs a processor.
        if (defaultFormat == null) {
            defaultFormat = ValueFormat.DEFAULT.get();
        }
        return defaultFormat;
    }

    // }}
}
