/*
 * Executes INSERT or UPSERT statements whose target is a #TEMP table held by the connection's
 * result writer. run filters on the statement text, then on the parsed target. insert builds the
 * column list and orders the parameters. Then either loadTempTable copies the rows of a SELECT, or
 * prepareConverters and insertBatch convert literal and parameter rows. Each stored row is a
 * Vector sized to the temp table's column count and filled by column index, so columns left
 * unnamed stay null. converters, shared between prepareConverters and convertValue, has one slot
 * per insert column.
 */
package JalvaNix;

import java.io.InputStream;
import java.sql.Types;
import java.util.Locale;
import java.util.Vector;

/**
 * Loads rows into a #TEMP table
 */
class TempTableLoader {

	private final ConnectionInfo connection;
	private final TempTable tempTable;
	/**
	 * A null slot means that column's literal is only formatted, not converted.
	 */
	private ColumnConverter converters[];
	private final Locale locale;

	public TempTableLoader(ConnectionInfo connection, TempTable table) {
		this.connection = connection;
		this.tempTable = table;
		this.locale = this.connection.getSettings().getLocale();
	}

	/**
	 * Prepares the converters for the target columns
	 */
	public void prepareConverters(ExpressionList<SelectColumn> columns, Argument[] schema) throws PrefixedException {

		int count = columns.size();
		converters = new ColumnConverter[count];
		// Without a base schema every slot stays null, so all literals take plain formatting.
		if(schema == null)
			return;

		// Three lenient converter settings come from the connection's write, read and update
		// options; only the write settings take the encoding and the date and time formats.
		ConverterSettings cs = connection.getWriteOptions().create();
		cs.setLenient(true);

		// fix transformations based on settings
		ConnectionOptions options = connection.getOptions();
		cs.setEncoding(options.encoding);
		if(!StringUtil.isNullOrEmpty(options.dateFormat))
			cs.setDateFormat(options.dateFormat);
		if(!StringUtil.isNullOrEmpty(options.timeFormat))
			cs.setTimeFormat(options.timeFormat);

		ConverterSettings srcCs = connection.getReadOptions().create();
		srcCs.setLenient(true);

		ConverterSettings dstCs = connection.getUpdateOptions().create();
		dstCs.setLenient(true);

		TableSchema sch = new TableSchema(schema);
		for(int i=0; i<count; i++) {
			SelectColumn c = columns.get(i);
			// Only literal string columns that also exist in the base schema can get a converter.
			if(c.isBindParameter() || !(c.getValue().getValue() instanceof String)
				|| !sch.hasColumn(c.getName()))
				continue;

			Argument dstCol = sch.getColumn(c.getName());
			int type = dstCol.getDataType();
			// Only decimal, floating-point and date/time targets get one, e.g. the string "1.5"
			// going into a DOUBLE column.
			if(Types.DECIMAL == type || Types.DOUBLE == type || Types.FLOAT == type
				|| Types.TIMESTAMP == type || Types.DATE == type
				|| Types.TIME == type) {
				converters[i] = new ColumnConverter(cs, srcCs, dstCs, type, dstCol.getColumnSize());
			}
		}
	}

	/**
	 * Inserts a batch of values into temp table
	 */
	public int insertBatch(ExpressionList<SelectColumn> columns,
		ExpressionList<Expression[]> values, ParameterList parameters) throws Exception {

		ConnectionOptions options = connection.getOptions();
		// pk is the one type code every stored value is converted with.
		int pk = ValueConversion.getTypeCode(connection, 1);
		int colCount = tempTable.getColumnCount();
		int p = 0;

		for(Expression[] row: values) {
			Vector<Object> out = new Vector<Object>(colCount);
			out.setSize(colCount);

			// p keeps running across rows, so each row takes the next parameters in order; two
			// parameter columns over three rows use six parameters.
			for(int i=0; i<columns.size(); i++) {
				SelectColumn col = columns.get(i);

				Object value;
				if(col.isBindParameter()) {
					// Running out of parameters and finding a null parameter raise the same bind
					// error, naming the parameter.
					if(p >= parameters.size()) {
						throw ErrorWrapper.create(
							ErrorCategory.STMT, "Unable to bind the parameter: {0}.",
							new Object[] { ((ColumnExpression)col.getBindValue()).getName() });
					}

					Parameter param = parameters.get(p++);
					if(param == null) {
						throw ErrorWrapper.create(
							ErrorCategory.STMT, "Unable to bind the parameter: {0}.",
							new Object[] { ((ColumnExpression)col.getBindValue()).getName() });
					}
					Object v = param.getValue();
					// Streams are stored untouched; any other parameter value is wrapped using the
					// connection's options and locale.
					if(v instanceof InputStream)
						value = v;
					else
						value = Value.of(v, null, options, locale);
				}
				else {
					value = convertValue(row[i].getValue(), i);
				}
				// A column the temp table does not have is skipped without error.
				int index = tempTable.indexOf(col.getName());
				if(index != -1) {
					out.set(index, ValueConversion.convert(value, pk));
				}
			}
			tempTable.addRow(out);
		}
		// The count is the number of value rows, since each one adds exactly one temp-table row.
		return values.size();
	}

	/**
	 * Loads the temp table with the query data
	 */
	public int loadTempTable(QueryNode query, ExpressionList<SelectColumn> targets, ParameterList parameters) throws Exception {
		QueryExecutor qe = new QueryExecutor();
		SqlStatement queryStatement = new SqlStatement(query);
		ResultSource source = qe.execute(connection, queryStatement).run(parameters);
		int local = 0;
		while(source.next()) {
			// The star list is expanded again for each row read. A column-count mismatch fails on
			// the first row, and an empty result returns 0 without that check.
			ExpressionList<SelectColumn> cols = expandStarColumns(query);
			if(cols.size() != targets.size()) {
				throw ErrorWrapper.create(ErrorCategory.STMT, "The query column count doesn't match the column count in the #TEMP table");
			}

			Vector<Object> out = new Vector<Object>(tempTable.getColumnCount());

			out.setSize(tempTable.getColumnCount());

			for(int i=0; i<cols.size(); i++) {
				// Each value is fetched as VARCHAR text and placed by the target column's index.
				out.set(tempTable.indexOf(targets.get(i).getName()), (String)source.getValue(i, Types.VARCHAR));
			}

			tempTable.addRow(out);
			local++;
		}

		return local;
	}

	private String convertValue(Value literal, int i) throws Exception {
		Object value = literal.getValue();
		// A NULL literal stays null whatever the converter.
		if(literal.getType() == ValueType.NULL) {
			return null;
		}
		// Non-string literals, and columns without a converter, are just formatted with the
		// connection locale.
		if(!(value instanceof String) || converters[i] == null) {
			return literal.format(null, locale);
		}
		// A NUMBER-typed literal goes through numeric conversion; any other string goes through
		// text conversion.
		if(literal.getType() == ValueType.NUMBER) {
			return converters[i].toNumber((String)value);
		}
		return converters[i].toText((String)value);
	}

	/**
	 * Expands the * entries in the column list
	 */
	private ExpressionList<SelectColumn> expandStarColumns(QueryNode query) throws Exception {

		ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
		ExpressionList<SelectColumn> qcols = query.getSelectColumns();
		for(int i=0; i<qcols.size(); i++) {
			SelectColumn col = qcols.get(i);
			if(col instanceof StarExpression) {
				Argument[] schema = null;
				// Reading from a temp table takes its columns from this loader's own table;
				// otherwise the connection looks the table's columns up.
				if(TableNames.isTempTable(query.getTableName())) {
					schema = tempTable.getColumns();
				}
				else {
					TableRef table = query.getTable();
					schema = connection.findColumns(table.getCatalog(),
						table.getSchema(), table.getName());
				}
				for(Argument col2 : schema) {
					columns.add(new Identifier(col2.getName()));
				}
			}
			else
				columns.add(col);
		}
		return columns;
	}

	/**
	 * Runs an INSERT into a #TEMP table of the connection, made on first use with the columns named: literal or
	 * parameter rows (the first row tells which columns are parameters; ? are taken in their numbered order), or the
	 * rows of a SELECT. The columns of the base table (the name without #TEMP) pick the converters.
	 */
	static int insert(ConnectionInfo connection, InsertStatement insert, ParameterList parameters) throws Exception {
		TempTable table = connection.getResultWriter().getTable(insert.getTable().getName(), true);
		TempTableLoader loader = new TempTableLoader(connection, table);
		ExpressionList<SelectColumn> columns = new ExpressionList<SelectColumn>();
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		// With a SELECT and no column list, the target columns come from the expanded select list;
		// otherwise the listed columns are used.
		for (SelectColumn column : insert.getSelect() != null && insert.getColumns().size() == 0
				? loader.expandStarColumns(insert.getSelect()) : insert.getColumns()) {
			names.add(column.getName());
			// Each column's bind value comes from the first row at the same position, so later
			// rows must put parameters in the same places.
			columns.add(new BoundColumn(column.getName(), insert.getRows().size() > 0 ? insert.getRows().get(0)[names.size() - 1] : null));
		}
		table.addColumns(names);
		ParameterList ordered = new ParameterList();
		if (parameters != null) {
			ordered.addAll(parameters);
		}
		// Parameters are ordered by their numeric name, and a name that is not a number sorts as
		// 0, e.g. names 2 and 1 come out as 1, 2.
		ordered.sort(java.util.Comparator.comparingInt(p -> StringUtil.toInt(p.getName(), 0)));
		if (insert.getSelect() != null) {
			// A SELECT source skips converters entirely.
			return loader.loadTempTable(insert.getSelect(), columns, ordered);
		}
		Argument[] schema;
		try {
			TableRef base = insert.getTable();
			// Dropping the last five characters strips #TEMP, e.g. orders#TEMP looks up orders. If
			// the lookup fails, schema is null and no converters are made.
			schema = connection.findColumns(base.getCatalog(), base.getSchema(), base.getName().substring(0, base.getName().length() - 5));
		} catch (Exception e) {
			schema = null;
		}
		loader.prepareConverters(columns, schema);
		return loader.insertBatch(columns, insert.getRows(), ordered);
	}

	// a column of the INSERT with the value its first row gives it
	private static class BoundColumn extends SelectColumn {
		private final Expression value;

		BoundColumn(String name, Expression value) {
			super(name, name, false);
			this.value = value;
		}

		@Override
		public Expression getBindValue() {
			return value;
		}

		@Override
		public boolean isBindParameter() {
			return ExpressionUtils.isParameter(value);
		}

		@Override
		public Value getValue() {
			// A missing expression, or one without a value, reads as a null Value.
			return value == null || value.getValue() == null ? Value.nullValue() : value.getValue();
		}
	}

	/**
	 * Runs the statement when it is an INSERT into a #TEMP table: the result has the number of rows added as its
	 * update count. Null for any other statement.
	 */
	static ResultSource run(ConnectionInfo connection, SqlStatement command, ParameterList parameters) throws Exception {
		String text = command.getSql();
		// A quick text test comes first: #TEMP must appear anywhere, and the trimmed text must
		// start with INSERT or UPSERT, ignoring case. (?s) lets the pattern span line breaks.
		if (text == null || !text.toUpperCase().contains("#TEMP") || !text.trim().toUpperCase().matches("(?s)(INSERT|UPSERT)\\b.*")) {
			return null;
		}
		// An already-parsed statement is reused; otherwise the text is parsed here.
		SqlStatement sql = command.getStatement() == null ? SqlStatement.parse(text) : command;
		InsertStatement insert = sql.getInsert() == null ? sql.getUpsert() : sql.getInsert();
		if (insert == null || !TableNames.isTempTable(insert.getTable().getName())) {
			return null;
		}
		// The result has no columns; only its update count carries the number of rows added.
		QueryResult result = new QueryResult(new Argument[0]);
		result.updateCount = insert(connection, insert, parameters);
		return result;
	}
}
