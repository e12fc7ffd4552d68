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
		if(schema == null)
			return;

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
			SelectColumn c = (SelectColumn)columns.get(i);
			if(c.isBindParameter() || !(c.getValue().getValue() instanceof String)
				|| !sch.hasColumn(c.getName()))
				continue;

			Argument dstCol = sch.getColumn(c.getName());
			int type = dstCol.getDataType();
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
		int pk = ValueConversion.getTypeCode(connection, 1);
		int colCount = tempTable.getColumnCount();
		int p = 0;

		for(Expression[] row: values) {
			Vector<Object> out = new Vector<Object>(colCount);
			out.setSize(colCount);

			for(int i=0; i<columns.size(); i++) {
				SelectColumn col = (SelectColumn)columns.get(i);

				Object value;
				if(col.isBindParameter()) {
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
					if(v instanceof InputStream)
						value = v;
					else
						value = Value.of(v, null, options, locale);
				}
				else {
					value = convertValue(row[i].getValue(), i);
				}
				int index = tempTable.indexOf(col.getName());
				if(index != -1) {
					out.set(index, ValueConversion.convert(value, pk));
				}
			}
			tempTable.addRow(out);
		}
		return values.size();
	}

	/**
	 * Loads the temp table with the query data
	 */
	public int loadTempTable(QueryNode query, ParameterList parameters) throws Exception {
		QueryExecutor qe = new QueryExecutor();
		SqlStatement qsettings = new SqlStatement(query);
		ResultSource source = qe.execute(connection, qsettings).run(parameters);
		int local = 0;
		while(source.next()) {
			ExpressionList<SelectColumn> cols = expandStarColumns(query);
			if(cols.size() != tempTable.getColumnCount()) {
				throw ErrorWrapper.create(ErrorCategory.STMT, "The query column count doesn't match the column count in the #TEMP table");
			}

			Vector<Object> out = new Vector<Object>(tempTable.getColumnCount());

			out.setSize(tempTable.getColumnCount());

			for(int i=0; i<cols.size(); i++) {
				out.set(i, (String)source.getValue(i, Types.VARCHAR));
			}

			tempTable.addRow(out);
			local++;
		}

		return local;
	}

	private String convertValue(Value literal, int i) throws Exception {
		Object value = literal.getValue();
		if(literal.getType() == ValueType.NULL) {
			return null;
		}
		if(!(value instanceof String) || converters[i] == null) {
			return literal.format(null, locale);
		}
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
			SelectColumn col = (SelectColumn)qcols.get(i);
			if(col instanceof StarExpression) {
				Argument[] schema = null;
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
}
