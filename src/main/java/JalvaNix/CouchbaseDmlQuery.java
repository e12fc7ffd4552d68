/*
 * Translates parsed INSERT, UPDATE and DELETE statements into Couchbase query text in which each
 * row is a document key, a JSON document and, when TTL is exposed, an expiration option.
 * Statements on top-level tables are built here from VALUES rows, from client-side batch rows read
 * from a BatchRowReader, or as a server-side INSERT SELECT whose select list is reshaped into key,
 * document and TTL columns. Statements on child tables are handed to a DmlStatementBuilder, and
 * setting useChildBuilder switches the key and alias rendering overrides to that builder. Failures
 * are stored in lastError and reported as an empty string. For batch inserts, setTableInfo and
 * setBatch must be called before buildInsert.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class CouchbaseDmlQuery extends LegacyStatementFormatter {
	/**
	 * Reader of client-side rows for batch INSERT and child DELETE; its next() is called once to
	 * decide whether a statement runs in batch mode, which moves it onto the first row.
	 */
	private BatchRowReader valueSource;
	/**
	 * Column metadata for the reader's rows: ordinals map each position to a reader column, and
	 * entries left null are filled with synthetic columns by fillMissingColumns.
	 */
	private ColumnMapping tableInfo;
	// rows are split between batches: only rows whose index % batchCount == batchIndex are written
	private int batchCount;
	private int batchIndex;
	/**
	 * Unquoted keys of the top-level rows written by buildBatchRow; VALUES and INSERT SELECT
	 * statements add nothing here.
	 */
	private ArrayList<String> generatedKeys;
	/**
	 * Set once a statement targets a child table; from then on getGeneratedKeys, getChildKeyCount
	 * and the key and alias rendering overrides go to childSqlBuilder. Nothing on this object
	 * clears it again.
	 */
	private boolean useChildBuilder;
	private DmlStatementBuilder childSqlBuilder;
	/**
	 * Set by buildInsertFromSelect and never reset afterwards; while set, buildInsertSelectColumns
	 * reshapes the SELECT list and renderDocumentKey uses the inherited rendering.
	 */
	private boolean insertSelectMode = false;
	/**
	 * Target table and column list of the INSERT SELECT, read by buildInsertSelectColumns.
	 */
	private TableRef insertTarget;
	private ExpressionList<SelectColumn> insertColumns;
	
	// when false, null values are left out of inserted documents and array paths are re-indexed
	private boolean insertNulls = true;
	// when false, UPDATE assignments of NULL are written as MISSING
	private boolean updateNulls = true;
	
	public CouchbaseDmlQuery(QueryOptions options, Hashtable<String, TableSchema> tables, SchemaCache schemaCache) {
		super(options, tables, schemaCache);
		this.generatedKeys = new ArrayList<String>();
	}
	public void setInsertNulls(boolean value) {
		this.insertNulls = value;
	}
	public void setUpdateNulls(boolean value) {
		this.updateNulls = value;
	}
	/**
	 * Must be set before a batch insert or a child batch delete, since both read the column
	 * mapping.
	 */
	public void setTableInfo(ColumnMapping columns) {
		this.tableInfo = columns;
	}
	/**
	 * batch is the number of batches the reader's rows are split across and current is the one
	 * this object writes; batch must be positive, because buildInsertStatement takes the row
	 * number modulo it.
	 */
	public void setBatch(BatchRowReader source, int batch, int current) {
		this.valueSource = source;
		this.batchCount = batch;
		this.batchIndex = current;
	}
	/**
	 * Child-table statements report the child builder's keys; otherwise this is the list filled by
	 * buildBatchRow.
	 */
	public ArrayList<String> getGeneratedKeys() {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.getChildKeys();
		}
		return this.generatedKeys;
	}
	/**
	 * -1 signals that no child builder was used.
	 */
	public int getChildKeyCount() {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.getChildKeyCount();
		}
		return -1;
	}
	
	/**
	 * Each segment after the first becomes either an array index or an object member. With no
	 * spec, a numeric segment counts as an index; with a spec, character i-1 decides for segment
	 * i, so a non-empty spec needs at least one character per segment after the first. With '.' as
	 * separator, a.0.b and an empty spec give /json/a[0]/b, while a.b.c with spec ".[" gives
	 * /json/a/b[c].
	 */
	public String buildJsonPath(String originalPath, String path_spec)
	{
		StringBuilder jsonPath = new StringBuilder();
		String[] segments = StringUtil.split(originalPath, pathSeparator);
		jsonPath.append("/json/").append(segments[0]);
		boolean isArray;
		for(int i = 1; i< segments.length; i++) {
			// without a path spec, numeric segments are array indexes
			if (path_spec.equals("")) {
				isArray = StringUtil.isNumeric(segments[i]);
			}
			else {
				isArray = (path_spec.charAt(i-1) == '[');
			}
			if (isArray) {
				jsonPath.append("[").append(segments[i]).append("]");
			}
			else {
				jsonPath.append("/").append(segments[i]);
			}
		}
		return jsonPath.toString();
	}
	/**
	 * Turns raw text into a literal for the document: Java null stays null, the word null in any
	 * case becomes the literal NULL through nullIfBlank, and other text is converted by the
	 * column's kind.
	 */
	private String convertValue(Argument schema, String value) throws PrefixedException {
		if(value == null) {
			return null;
		}
		if(isNullOrEmpty(value)) {
			return nullIfBlank(null);
		}
		
		// 5 = document key, 4 = TTL, otherwise the rank of the column's SQL type
		int type = BaseProcedure.isKeyField(schema)? 5 : (BaseProcedure.isTtlField(schema)? 4 : sqlTypeRank(schema.getDataType()));
		// Ranks without a case here leave the text unchanged.
		switch(type) {
		case 1:
			// Text that toBoolean cannot read becomes false.
			value = StringUtil.toBoolean(value, false)? "true" : "false";
			break;
		case 3:
			// Written as Java double text, so 5 becomes 5.0 and unreadable text becomes 0.0.
			value = "" + StringUtil.toDouble(value, 0D);
			break;
		case 4: // TTL values are written as whole numbers
			// For example 3600 stays 3600 and unreadable text becomes 0, which the NULLIF wrapper
			// later turns into NULL.
			value = "" + StringUtil.toLong(value, 0L);
			break;
		case 5 :
		case 2:
		case 0: // other text types and unknown types are written as strings
			// If quoting yields null, an empty quoted string is used instead.
			value = StringUtil.defaultIfNull(StringUtil.quote(value), "\"\"");
			break;
		}
		return value;
	}
	/**
	 * buildValueExpr "unwraps" parameter and placeholder values
	 */
	public String buildValueExpr(Argument column, Expression value) throws Exception {
		// A value counts as a parameter when it is a bound parameter or a named ColumnExpression;
		// only such values are unwrapped, anything else is rendered as written.
		boolean isSynthetic = StringUtil.toBoolean(column.getProperty("other:IsSynthetic"), false);
		boolean isParameter = (value.isParameter() || ((value instanceof ColumnExpression && ((ColumnExpression)value).hasName())));
		// A known key value is rendered through a STRING ColumnExpression, so a numeric parameter
		// is still written as a string key; a missing or NULL value is rendered as the original
		// expression.
		if(BaseProcedure.isKeyField(column)) {
			Value parameter = isParameter? value.getValue() : null;
			if(parameter == null || parameter.getType() == ValueType.NULL) {
				return renderExpression(value);
			}
			return this.renderExpression(new ColumnExpression(ValueType.STRING, parameter.asString("")));
		}
		// TTL values follow the same rule but are rendered as NUMBER expressions.
		if (ttlExposed && BaseProcedure.isTtlField(column)) {
			Value parameter = isParameter? value.getValue() : null;
			if(parameter == null || parameter.getType() == ValueType.NULL) {
				return renderExpression(value);
			}
			return this.renderExpression(new ColumnExpression(ValueType.NUMBER, parameter.asString("")));
		}
		// Synthetic columns skip type conversion; for other columns a missing parameter value
		// becomes NULL before conversion.
		if(!isSynthetic && isParameter) {
			return this.convertValue(column, nullIfBlank(value.getValue().asString(null)));
		}
		return renderExpression(value);
	}
	
	/**
	 * Maps each written field name to its path after array elements left out because of null
	 * values are closed up.
	 */
	private HashMap<String, String> buildPathMap(Argument[] columns, String[] values) throws PrefixedException {
		String path, field;
		HashMap<String, String> map = new HashMap<String, String>();
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<PathNode> elements = new ArrayList<PathNode>();
		PathNode node = new PathNode();
		
		for(int i=0; i<columns.length; i++) {
			// key, parent reference, TTL and null columns are not part of the document
			if(BaseProcedure.isKeyField(columns[i]) || (this.enhancedSql && BaseProcedure.isParentRefField(columns[i])) || (ttlExposed && BaseProcedure.isTtlField(columns[i])) || isNullOrEmpty(values[i])) {
				continue;
			}
			path = BaseProcedure.getFieldName(columns[i]);
			fields.add(path);
			// addPath returns the leaf node for this field, kept at the same list position as its
			// name in fields.
			elements.add(node.addPath(path, StringUtil.defaultIfNull(columns[i].getProperty("other:PathSpec"), ""), pathSeparator));
		}
		// sort siblings and assign the array indexes
		ArrayList<PathNode> tree = new ArrayList<PathNode>();
		node.collectArrayNodes(tree);
		// Example: if an array's only written elements have indexes 1 and 4, they become 0 and 1.
		// Because old indexes are visited in ascending order, each new index is below every old
		// index still to be looked up with childWithIndex.
		for(PathNode arrayParent : tree) {
			int[] idx = new int[arrayParent.children.size()];
			int t = 0;
			for(PathNode child : arrayParent.children) {
				idx[t++] = child.index;
			}
			Arrays.sort(idx);
			t = 0;
			for(int i : idx) {
				arrayParent.childWithIndex(i).index = t++;
			}
		}
		StringBuilder b = new StringBuilder();
		// Each leaf's path is rebuilt from the renumbered tree and stored under the field's
		// original name.
		for(int i=0; i<fields.size(); i++) {
			field = fields.get(i);
			node = elements.get(i);
			b.setLength(0);
			node.buildPath(pathSeparator, b);
			map.put(field, b.toString());
		}
		return map;
	}
	/**
	 * Returns one column per listed name, in list order; names the table schema does not know get
	 * a synthetic column, so any JSON attribute name can be written.
	 */
	private Argument[] resolveColumns(TableRef target, ExpressionList<SelectColumn> columns) throws Exception {
		TableSchema schema = tableSchemas.get(target.getName().toLowerCase());
		Argument[] result = new Argument[columns.size()];
		String c = "";
		
		for(int i=0; i<columns.size(); i++) {
			c = columns.get(i).getColumnName();
			try {
				result[i] = schema.getColumn(c);	// the schema object will already have the correct column type information
			}
			catch(PrefixedException e0) {
				// synthesize a plausible column for unknown columns (JSON object attribute name)
				result[i] = createSyntheticColumn(target, c, pathSeparator);
			}
		}
		return result;
	}
	// synthesize columns for batch entries that have no schema column
	private void fillMissingColumns(TableRef target) throws Exception {
		// Uses the statement's column list, or every schema column when none is listed, to name
		// positions the mapping could not resolve.
		ExpressionList<SelectColumn> columns = this.collectColumns((InsertStatement)this.statement);
		for(int i=0; i<tableInfo.columnNames.length; i++) {
			if(tableInfo.columns[i] != null) {
				continue;
			}
			// Positions past the end of that list fall back to the mapping's own column name.
			String c = ((i >= columns.size())? tableInfo.columnNames[i] : columns.get(i).getColumnName());
			tableInfo.columns[i] = createSyntheticColumn(target, c, pathSeparator);
		}
	}
	/**
	 * Reads the reader's current row into mapping order; positions whose reader column has no
	 * value stay Java null, which convertValue passes through as null.
	 */
	public static String[] readRowValues(ColumnMapping columns, BatchRowReader values) throws Exception {
		String[] fieldList = new String[columns.columns.length];
		for(int i=0; i<columns.columns.length; i++) {
			int cursor = columns.ordinals[i];
			if(!values.hasValue(cursor)) {
				continue;
			}
			fieldList[i] = values.getString(cursor);
		}
		return fieldList;
	}
	
	/**
	 * Produces one literal per target column, either from raw batch strings when sourceFields is
	 * null or from parsed VALUES expressions.
	 */
	public InsertRowValues buildInsertValues(Argument[] targetFields, Expression[] sourceFields, String[] fieldList) throws Exception {
		InsertRowValues row = new InsertRowValues();
		row.values = new String[targetFields.length];
		
		boolean bulkInsert = sourceFields == null;
		int count = (bulkInsert? fieldList.length : sourceFields.length);
		// More values than columns fails here with 393218; fewer values fail inside the loop at
		// the first column without one, so the counts must match. Example: three columns and two
		// values fail at the third column with 393220.
		if(count > targetFields.length) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393218).message("Column count mismatch. Column list has "+(count)+" values, but only "+(targetFields.length)+" columns expected").build());
		}
		Argument column;
		String attribute;
		for(int i=0; i<targetFields.length; i++) {
			attribute = targetFields[i].getName();
			column = targetFields[i];
			// the number of values may be less than the number of columns for unnamed insert statements
			if((!bulkInsert && sourceFields.length <= i) || (bulkInsert && fieldList.length <= i)) {
				throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
					.code(393220).message("Value for column ["+attribute+"] not provided in row").build());
			}
			if(bulkInsert) {
				row.values[i] = this.convertValue(column, fieldList[i]);
			}
			else {
				row.values[i] = this.buildValueExpr(column, sourceFields[i]);
			}
		}
		
		// The path map is built only when null values are dropped; otherwise row.pathMap stays
		// null and callers use plain field names.
		if(!this.insertNulls) {
			// null values are left out, so array paths are re-indexed
			row.pathMap = buildPathMap(targetFields, row.values);
		}
		return row;
	}
	// For INSERT statements, returns a single row for the VALUES clause, formatted as "(key, document)" or "(key, document, options)"
	private String buildValuesRow(Argument[] targetFields, Expression[] sourceFields) throws Exception {
		// keyField and ttlField hold the literals pulled out of the row; every other column goes
		// into the JSON document.
		String keyField = null;
		String ttlField = null;
		String field;
		String attribute;
		InsertRowValues row;
		
		boolean empty = true;
		
		StringBuilder b = new StringBuilder();
		JsonDocumentBuilder jsonDocument = new JsonDocumentBuilder();
		jsonDocument.setPrettyPrint(false);
		Argument column;
		
		// Only the VALUES expressions are passed, so each value is unwrapped through
		// buildValueExpr.
		row = buildInsertValues(targetFields, sourceFields, null);
		
		for(int i=0; i<targetFields.length; i++) {
			column = targetFields[i];
			field = row.values[i];
			if (BaseProcedure.isKeyField(column)) {
				// isNullValue also treats an empty quoted string as no key, so such a row ends in
				// the primary key error below.
				if(!isNullValue(field)) {
					keyField = field;
				}
				continue;
			}
			if(ttlExposed && BaseProcedure.isTtlField(column)) {
				if (!StringUtil.isNullOrEmpty(field)) {
					ttlField = field;
				}
				continue;
			}
			// With insertNulls set, null columns are written with the literal NULL.
			if(!this.insertNulls && isNullOrEmpty(field)) {
				continue;
			}
			empty = false;
			
			attribute = BaseProcedure.getFieldName(column);
			if(row.pathMap != null && row.pathMap.containsKey(attribute)) {
				// use the re-indexed path when one was built
				attribute = row.pathMap.get(attribute);
			}
			// The field name, renumbered when a path map exists, becomes a /json/ path at which
			// the builder places the value.
			attribute = buildJsonPath(attribute, StringUtil.defaultIfNull(column.getProperty("other:PathSpec"), ""));
			jsonDocument.put(attribute, nullIfBlank(field));
		}
		if(keyField == null) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393220).message("INSERT row must provide a value for the primary key").build());
		}
		b.append("(").append(keyField).append(", ");
		// A row holding only key and TTL values gets an empty document {}.
		if(empty) {
			b.append("{}");
		}
		else {
			b.append(jsonDocument.toString());
		}
		// A missing or zero TTL gives NULLIF(NULL, 0) or NULLIF(0, 0), so the expiration is NULL
		// in both cases.
		if(ttlExposed) {
			b.append(", {\"expiration\":NULLIF(");
			b.append(nullIfBlank(ttlField));
			b.append(", 0)}");
		}
		b.append(")");
		return b.toString();
	}
	/**
	 * Same layout as buildValuesRow, but built from the reader's current row using tableInfo, and
	 * each key is also recorded in generatedKeys without its quotes. Expects tableInfo.columnNames
	 * and tableInfo.columns to have the same length.
	 */
	private String buildBatchRow() throws Exception {
		String keyField = null;
		String ttlField = null;
		String field;
		
		boolean empty = true;
		String attribute;
		
		StringBuilder b = new StringBuilder();
		JsonDocumentBuilder jsonDocument = new JsonDocumentBuilder();
		jsonDocument.setPrettyPrint(false);
		Argument column;
		
		String[] fieldList = readRowValues(this.tableInfo, this.valueSource);
		
		InsertRowValues row = buildInsertValues(this.tableInfo.columns, null, fieldList);
		
		for(int i=0; i<this.tableInfo.columnNames.length; i++) {
			column = this.tableInfo.columns[i];
			field = row.values[i];
			if (BaseProcedure.isKeyField(column)) {
				if(!isNullValue(field)) {
					generatedKeys.add(StringUtil.unquote(field, true));
					keyField = field;
				}
				continue;
			}
			if(ttlExposed && BaseProcedure.isTtlField(column)) {
				if (!StringUtil.isNullOrEmpty(field)) {
					ttlField = field;
				}
				continue;
			}
			if(!this.insertNulls && isNullOrEmpty(field)) {
				continue;
			}
			empty = false;
			
			attribute = BaseProcedure.getFieldName(column);
			if(row.pathMap != null && row.pathMap.containsKey(attribute)) {
				// use the re-indexed path when one was built
				attribute = row.pathMap.get(attribute);
			}
			attribute = buildJsonPath(attribute, StringUtil.defaultIfNull(column.getProperty("other:PathSpec"), ""));
			jsonDocument.put(attribute, nullIfBlank(field));
		}
		if(keyField == null) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393220).message("INSERT row must provide a value for the primary key").build());
		}
		b.append("(").append(keyField).append(", ");
		if(empty) {
			b.append("{}");
		}
		else {
			b.append(jsonDocument.toString());
		}
		if(ttlExposed) {
			b.append(", {\"expiration\":NULLIF(");
			b.append(nullIfBlank(ttlField));
			b.append(", 0)}");
		}
		b.append(")");
		return b.toString();
	}
	/**
	 * Builds the SET list as column = value pairs, plus an expiration pair for top-level tables
	 * when TTL is exposed.
	 */
	@Override
	public String buildUpdateSet(ExpressionList<SelectColumn> columns) throws Exception {
		Expression value;
		String valueSql;
		String parentPath = null;
		try {
			// A failed parent lookup yields an empty SET list with lastError set.
			parentPath = metadata.getParentName(statement.getTable().getName());
		}
		catch(PrefixedException e) {
			lastError = e;
			return "";
		}
		
		StringBuilder s = new StringBuilder();
		
		TableSchema tableSchema = tableSchemas.get(statement.getTable().getName().toLowerCase());
		Argument schema;
		boolean ttlUpdate = false;
		for(SelectColumn v : columns) {
			schema = tableSchema.getColumn(v.getColumnName());
			// TTL assignments are wrapped in NULLIF(..., 0) so assigning 0 clears the expiration;
			// non-parameter expressions are rendered as written and parameters go through
			// buildValueExpr.
			if(ttlExposed && BaseProcedure.isTtlField(schema)) {
				ttlUpdate = true;
				value = v.getExpression();
				valueSql = ((!value.isParameter() && !(value instanceof ColumnExpression && ((ColumnExpression)value).hasName()))?
					renderExpression(v.getExpression()) :
					nullIfBlank(buildValueExpr(schema, value)));
				// a zero TTL becomes NULL
				valueSql = "NULLIF(" + valueSql + ", 0)";
			}
			else if(v.getExpression() != null) {
				value = v.getExpression();
				valueSql = ((!value.isParameter() && !(value instanceof ColumnExpression && ((ColumnExpression)value).hasName()))?
					renderExpression(v.getExpression()) :
					nullIfBlank(buildValueExpr(schema, value)));
			}
			else {
				// Without an expression the whole SELECT column is rendered.
				valueSql = renderExpression(v);
			}
			if(s.length() > 0) {
				s.append(", ");
			}
			s.append(renderColumn(v));
			s.append(" = ");
			// With updateNulls off, an assignment rendered as NULL in any case is written as
			// MISSING.
			if(!updateNulls && StringUtil.equalsIgnoreCase(valueSql, "NULL")) {
				s.append("MISSING");
			}
			else {
				s.append(valueSql);
			}
		}
		// A child table UPDATE may not assign the TTL column; the check runs after the whole list
		// is built.
		if(!StringUtil.isNullOrEmpty(parentPath)) {
			if(ttlUpdate) {
				throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
					.code(393220).message("Child table UPDATE cannot affect the parent table TTL").build());
			}
		}
		// On a top-level table whose update does not set the TTL, the expiration is assigned to
		// itself so the current value is written back with the update.
		if(StringUtil.isNullOrEmpty(parentPath) && !ttlUpdate && ttlExposed) {
			if(s.length() > 0) {
				s.append(", ");
			}
			String metaTtl = "META(" + BaseProcedure.quoteIdentifier(statement.getTable().getAlias()) + ").expiration";
			s.append(metaTtl).append(" = ").append(metaTtl);
		}
		return s.toString();
	}
	/**
	 * Outside INSERT SELECT mode the inherited select list is used. In that mode SELECT columns
	 * are matched by position to the INSERT columns and reshaped into `$insertKey`,
	 * `$insertDocument` and, when a TTL column is given, `$insertTTL`.
	 */
	@Override
	public String buildInsertSelectColumns(ExpressionList<SelectColumn> columns) throws Exception {
		if(!this.insertSelectMode) {
			return super.buildInsertSelectColumns(columns);
		}
		if(columns.size() != this.insertColumns.size()) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393220).message("INSERT columns and SELECT columns must have the same number of columns").build());
		}
		TableSchema schema = tableSchemas.get(this.insertTarget.getName().toLowerCase());
		Expression key = null;
		Expression ttl = null;
		boolean empty = true;
		
		Argument attribute;
		
		Expression column;
		JsonDocumentBuilder json = new JsonDocumentBuilder();
		json.setPrettyPrint(false);
		Value value;
		for(int i=0; i<this.insertColumns.size(); i++) {
			attribute = schema.getColumn(this.insertColumns.get(i).getColumnName());
			// A known key parameter is replaced by a string literal that keeps the column's alias;
			// otherwise the SELECT expression itself is the key.
			if(BaseProcedure.isKeyField(attribute)) {
				value = (columns.get(i).isParameter()? columns.get(i).getValue() : null);
				if(value == null || value.getType() == ValueType.NULL) {
					key = columns.get(i);
				}
				else {
					key = new ExpressionColumn(columns.get(i).getAlias(), new ColumnExpression(ValueType.STRING, value.asString("")));
				}
			}
			else if(ttlExposed && BaseProcedure.isTtlField(attribute)) {
				ttl = columns.get(i);
			}
			else {
				empty = false;
				// Document values lose their alias because they are placed inside the JSON object.
				column = withoutAlias(columns.get(i));
				json.put(buildJsonPath(BaseProcedure.getFieldName(attribute), StringUtil.defaultIfNull(attribute.getProperty("other:PathSpec"), "")), renderExpression(column));
			}
		}
		if(key == null) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393220).message("INSERT SELECT expression must assign value to primary key").build());
		}
		
		StringBuilder s = new StringBuilder();
		s.append(renderExpression(key));
		s.append(" AS ").append("`$insertKey`");
		s.append(", ");
		if(empty) {
			s.append("{}");
		}
		else {
			s.append(json.toString());
		}
		s.append(" AS ").append("`$insertDocument`");
		// Without a TTL column in the list no `$insertTTL` column is produced.
		if(ttlExposed && ttl != null) {
			s.append(", {\"expiration\":NULLIF(");
			s.append(renderExpression(ttl));
			s.append(", 0)} AS ").append("`$insertTTL`");
		}
		return s.toString();
	}
	
	/**
	 * Writes verb INTO table with the KEY, VALUE and, when TTL is exposed, OPTIONS column list,
	 * then one row per VALUES entry or per batch row. Any failure sets lastError and returns an
	 * empty string, discarding rows already built.
	 */
	private String buildInsertStatement(InsertStatement statement, TableRef target, boolean bulkInsert) throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(statement.getVerb()).append(" INTO ");
		try {
			s.append(renderTableName(target));
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
		
		if(ttlExposed) {
			s.append("(KEY, VALUE, OPTIONS) VALUES ");
		}
		else {
			s.append("(KEY, VALUE) VALUES ");
		}
		int count = 0;
		boolean first = true;
		
		// The do-while starts with the reader's current row, which buildInsertReturning already
		// moved onto with next().
		if(bulkInsert) {
			fillMissingColumns(target);
			// the reader advances with each next() call, so each row is built from its current values
			do {
				// only write rows assigned to this batch index
				if(count % this.batchCount != this.batchIndex) {
					// Example: with 3 batches and batch index 1, rows 0 to 5 give rows 1 and 4 to
					// this object; count still advances for skipped rows.
					count++;
					continue;
				}
				count++;
				
				if(!first) {
					s.append(", ");
				}
				first = false;
				try {
					s.append(buildBatchRow());
				}
				catch(Exception e1) {
					lastError = e1;
					return "";
				}
			} while(this.valueSource.next());
		}
		else {
			Argument[] resolvedColumns;
			try {
				resolvedColumns = resolveColumns(target, collectColumns(statement));
			}
			catch(Exception e0) {
				lastError = e0;
				return "";
			}
			for(Expression[] row : statement.getRows()) {
				if(!first) {
					s.append(", ");
				}
				first = false;
				try {
					s.append(buildValuesRow(resolvedColumns, row));
				}
				catch(Exception e1) {
					lastError = e1;
					return "";
				}
			}
		}
		return s.toString();
	}
	/**
	 * Sets the insert-select state before the SELECT is formatted, so buildInsertSelectColumns
	 * reshapes its select list; the formatted SELECT is then taken from tail and placed after the
	 * KEY and VALUE aliases.
	 */
	private String buildInsertFromSelect(InsertStatement statement) {
		this.insertSelectMode = true;
		this.insertTarget = statement.getTable();
		this.insertColumns = statement.getColumns();
		
		try {
			formatSelect(statement.getSelect());
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
		StringBuilder s = new StringBuilder();
		try {
			s.append(statement.getVerb());
			s.append(" INTO ").append(renderTableName(this.insertTarget));
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
		s.append("(KEY ").append("`$insertKey`");
		s.append(", VALUE ").append("`$insertDocument`");
		if(ttlExposed) {
			s.append(", OPTIONS ").append("`$insertTTL`");
		}
		s.append(") ").append(this.tail.toString());
		return s.toString();
	}
	/**
	 * Batch mode needs both a SELECT source and at least one reader row; a SELECT with no reader
	 * or no rows runs as a server-side INSERT SELECT, and VALUES statements go to
	 * buildInsertStatement. Successful results get RETURNING META().id under the document id field
	 * name; an empty result is passed on as the error signal.
	 */
	private String buildInsertReturning(InsertStatement statement) throws Exception {
		TableRef target = statement.getTable();
		
		// next() here moves the reader onto its first row, which the batch loop then uses.
		boolean bulkInsert = statement.getSelect() != null && this.valueSource != null && this.valueSource.next();
		String s;
		if(!bulkInsert && statement.getSelect() != null) {
			s = buildInsertFromSelect(statement);
		}
		else {
			s = buildInsertStatement(statement, target, bulkInsert);
		}
		if(s.isEmpty()) {
			return s;
		}
		s += " RETURNING META().id AS " + BaseProcedure.quoteIdentifier(BaseProcedure.documentIdField(pathSeparator));
		return s;
	}
	/**
	 * Top-level tables go to buildInsertReturning; child tables are prepared on a new
	 * DmlStatementBuilder that receives either the reader or the VALUES rows and builds the
	 * statement.
	 */
	@Override
	public String buildInsert() {
		InsertStatement statement = (InsertStatement)this.statement;
		String parentPath;
		try {
			parentPath = metadata.getParentName(statement.getTable().getName());
		}
		catch(PrefixedException e) {
			lastError = e;
			return "";
		}
		
		// A parent path with more than one segment marks a nested child table, which needs
		// enhancedSql.
		if(StringUtil.split(parentPath, flatSeparator).length > 1 && !this.enhancedSql) {
			lastError = new PrefixedException("Couchbase", "Nested child table INSERT operations are unsupported without NewChildJoinsMode");
			return "";
		}
		
		try {
			if(StringUtil.isNullOrEmpty(parentPath)) {
				return buildInsertReturning(statement);
			}
			if(statement.getVerb().equals("UPSERT")) {
				lastError = new PrefixedException("Couchbase", "Child table UPSERT operations are unsupported");
				return "";
			}
			// Set before the builder is created, so the rendering overrides and key getters switch
			// to the child builder.
			this.useChildBuilder = true;
			
			this.childSqlBuilder = new DmlStatementBuilder(this, statement.getDisplayName(), this.tableSchemas, this.metadata);
			this.childSqlBuilder.setPreserveExpiration(ttlExposed);
			this.childSqlBuilder.setPathSeparator(this.pathSeparator);
			this.childSqlBuilder.setIncludeNulls(this.insertNulls);
			this.childSqlBuilder.setNested(this.enhancedSql);
			// As for top-level tables, a SELECT with reader rows runs client-side; without rows it
			// would need a server-side child INSERT SELECT, which is rejected.
			boolean bulkInsert = statement.getSelect() != null && this.valueSource != null && this.valueSource.next();
			if(statement.getSelect() != null && !bulkInsert) {
				lastError = new PrefixedException("Couchbase", "Server-side child table INSERT SELECT operations are unsupported");
				return "";
			}
			if(bulkInsert) {
				fillMissingColumns(statement.getTable());
				this.childSqlBuilder.setBulkInsert(this.tableInfo, this.valueSource, this.batchCount, this.batchIndex);
			}
			else {
				Argument[] resolvedColumns;
				try {
					resolvedColumns = resolveColumns(statement.getTable(), collectColumns(statement));
				}
				catch(Exception e0) {
					lastError = e0;
					return "";
				}
				this.childSqlBuilder.setInsertRows(resolvedColumns, statement.getRows());
			}
			try {
				return this.childSqlBuilder.build();
			}
			catch(Exception e1) {
				lastError = e1;
				return "";
			}
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
	}
	/**
	 * While a child builder is active it renders the key; otherwise INSERT SELECT keeps the
	 * inherited form, and other statements use META(source).id with the source quoted.
	 */
	@Override
	protected String renderDocumentKey(String source) throws PrefixedException {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.buildIdExpression(source);
		}
		if(insertSelectMode) {
			return super.renderDocumentKey(source);
		}
		return "META(" + BaseProcedure.quoteIdentifier(source) + ").id";
	}
	@Override
	protected String getKeyExpression(TableRef alias) throws Exception {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.findAlias(alias.getName());
		}
		return super.getKeyExpression(alias);
	}
	@Override
	protected String getKeyExpressionAlt(TableRef alias) throws Exception {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.findAliasByPath(alias.getName());
		}
		return super.getKeyExpressionAlt(alias);
	}
	// Columns of a child row are read from the array element the child builder walks
	@Override
	protected String renderTableAlias(TableRef ref) throws Exception {
		if(this.useChildBuilder) {
			return getKeyExpressionAlt(ref);
		}
		return super.renderTableAlias(ref);
	}
	/**
	 * A table's document and its alias render the same way.
	 */
	@Override
	protected String renderTableDocument(TableRef ref) throws Exception {
		return renderTableAlias(ref);
	}
	@Override
	protected String renderDocumentValue(String source) throws PrefixedException {
		if(this.useChildBuilder) {
			return this.childSqlBuilder.findAliasByPath(source);
		}
		return super.renderDocumentValue(source);
	}
	/**
	 * Meta key access is reported only for statements that use the child builder.
	 */
	@Override
	protected boolean isMetaKeyAccessible() {
		return this.useChildBuilder;
	}
	
	// UPDATE statements are modified to support "RETURNING id" semantics
	@Override
	public String buildUpdate() {
		UpdateStatement statement = (UpdateStatement)this.statement;
		// An UPDATE fed by a SELECT source is rejected before any other check.
		if(statement.getSelectSource() != null) {
			lastError = new PrefixedException("Couchbase", "Bulk UPDATEs are not supported");
			return "";
		}
		
		String parentPath;
		try {
			parentPath = metadata.getParentName(statement.getTable().getName());
		}
		catch(PrefixedException e) {
			lastError = e;
			return "";
		}
		if(StringUtil.split(parentPath, flatSeparator).length > 1 && !this.enhancedSql) {
			lastError = new PrefixedException("Couchbase", "Nested child table UPDATE operations are unsupported without NewChildJoinsMode");
			return "";
		}
		// Child tables: USE KEYS dependencies are bound from the WHERE clause; when resolveKeys
		// finds keys their key filter is used, otherwise a filter is built from the WHERE
		// expression itself.
		if(!StringUtil.isNullOrEmpty(parentPath)) {
			this.useChildBuilder = true;
			
			this.childSqlBuilder = new DmlStatementBuilder(this, statement.getDisplayName(), this.tableSchemas, this.metadata);
			this.childSqlBuilder.setPreserveExpiration(ttlExposed);
			this.childSqlBuilder.setPathSeparator(this.pathSeparator);
			this.childSqlBuilder.setIncludeNulls(this.insertNulls);
			this.childSqlBuilder.setNested(this.enhancedSql);
			
			UseKeysClause dependencies = new UseKeysClause(this.metadata, this.tableSchemas);
			try {
				dependencies.bind(statement, statement.getWhere());
			}
			catch(Exception e0) {
				lastError = e0;
				return "";
			}
			KeyFilter builder;
			if(resolveKeys(dependencies) != null) {
				builder = dependencies.getKeyFilter();
			}
			else {
				builder = KeyFilter.ofExpression(statement.getWhere());
			}
			this.childSqlBuilder.setUpdate(statement.getFields(), statement.getWhere(), builder);
			try {
				return this.childSqlBuilder.build();
			}
			catch(Exception e1) {
				lastError = e1;
				return "";
			}
		}
		// Top-level tables: USE KEYS and key filters are prepared from the WHERE clause before the
		// inherited UPDATE text is built; any exception becomes lastError and an empty result, and
		// RETURNING META().id is added only on success.
		StringBuilder result = new StringBuilder();
		try {
			this.appendUseKeys(statement.getWhere(), false, true);
			this.appendKeyFilters();
			result.append(super.buildUpdate());
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
		result.append(" RETURNING META().id AS ");
		result.append(BaseProcedure.quoteIdentifier(BaseProcedure.documentIdField(this.pathSeparator)));
		return result.toString();
	}
	/**
	 * True for Java null, blank text, the word null in any case, or an empty quoted string; for
	 * example " NULL " and a pair of double quotes both count.
	 */
	public static boolean isNullValue(String fragment) {
		if(fragment == null) {
			return true;
		}
		fragment = fragment.trim();
		return StringUtil.isNullOrEmpty(fragment) || StringUtil.equalsIgnoreCase(fragment, "null") || fragment.equals("\"\"");
	}
	/**
	 * Only Java null or the word null, ignoring case and surrounding spaces, counts here; unlike
	 * isNullValue, an empty or blank string returns false.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || StringUtil.equalsIgnoreCase(value.trim(), "null");
	}
	/**
	 * Returns the literal NULL for those values and the input unchanged otherwise, so an empty
	 * string stays empty.
	 */
	public static String nullIfBlank(String s) {
		return (isNullOrEmpty(s)? "NULL" : s);
	}
	/**
	 * Top-level DELETE: batch rows are rejected, and otherwise the statement gets the same USE
	 * KEYS, key filters and RETURNING clause as a top-level UPDATE.
	 */
	private String buildDeleteReturning(DeleteStatement statement) throws Exception {
		boolean bulkDelete = statement.getSelectSource() != null && this.valueSource != null && this.valueSource.next();
		
		if(bulkDelete) {
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
				.code(393220).message("Bulk DELETE should never be executed on buckets.").build());
		}
		StringBuilder s = new StringBuilder();
		this.appendUseKeys(statement.getWhere(), false, true);
		this.appendKeyFilters();
		s.append(super.buildDelete());
		s.append(" RETURNING META().id AS ");
		s.append(BaseProcedure.quoteIdentifier(BaseProcedure.documentIdField(this.pathSeparator)));
		return s.toString();
	}
	/**
	 * Top-level tables go to buildDeleteReturning; child tables are built by a
	 * DmlStatementBuilder, either from reader rows, which needs enhancedSql, or from a key filter
	 * on the WHERE clause. Unlike INSERT and UPDATE, the child builder's null handling is not
	 * configured here.
	 */
	@Override
	public String buildDelete() {
		String parentPath;
		
		DeleteStatement statement = (DeleteStatement)this.statement;
		
		try {
			parentPath = metadata.getParentName(statement.getTable().getName());
		}
		catch(PrefixedException e) {
			lastError = e;
			return "";
		}
		
		if(StringUtil.split(parentPath, flatSeparator).length > 1 && !this.enhancedSql) {
			lastError = new PrefixedException("Couchbase", "Nested child table DELETE operations are unsupported without NewChildJoinsMode");
			return "";
		}
		
		try {
			if(StringUtil.isNullOrEmpty(parentPath)) {
				return buildDeleteReturning(statement);
			}
			this.useChildBuilder = true;
			
			this.childSqlBuilder = new DmlStatementBuilder(this, statement.getDisplayName(), this.tableSchemas, this.metadata);
			this.childSqlBuilder.setPreserveExpiration(ttlExposed);
			this.childSqlBuilder.setPathSeparator(this.pathSeparator);
			this.childSqlBuilder.setNested(this.enhancedSql);
			boolean bulkDelete = statement.getSelectSource() != null && this.valueSource != null && this.valueSource.next();
			if(statement.getSelectSource() != null && !bulkDelete) {
				throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
					.code(393220).message("Server-side child table DELETE SELECT operations are unsupported").build());
			}
			if(bulkDelete) {
				if(!this.enhancedSql) {
					throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.SQL)
						.code(393220).message("Child table DELETE only supported with NewChildJoinsMode").build());
				}
				this.childSqlBuilder.setBulkDelete(this.tableInfo, this.valueSource);
			}
			else {
				// Same key-filter choice as a child UPDATE.
				UseKeysClause dependencies = new UseKeysClause(this.metadata, this.tableSchemas);
				dependencies.bind(statement, statement.getWhere());
				KeyFilter builder;
				if(resolveKeys(dependencies) != null) {
					builder = dependencies.getKeyFilter();
				}
				else {
					builder = KeyFilter.ofExpression(statement.getWhere());
				}
				this.childSqlBuilder.setDelete(statement.getWhere(), builder);
			}
			return this.childSqlBuilder.build();
		}
		catch(Exception e0) {
			lastError = e0;
			return "";
		}
	}
	/**
	 * The parse context is not used; both overloads return an N1qlQueryType whose translator is a
	 * fresh copy of this object.
	 */
	@Override
	public QueryOptions createOptions(ParseContext opts) {
		return createOptions("");
	}
	@Override
	public QueryOptions createOptions(String extensionName) {
		QueryOptions newObj = new N1qlQueryType();
		newObj.setTranslator(this.newInstance());
		return newObj;
	}
	/**
	 * Copies inherited state, both null-handling flags and the INSERT SELECT state; the reader,
	 * column mapping, collected keys and child builder are not copied, so a copy starts without
	 * them.
	 */
	protected void copyState(CouchbaseDmlQuery copy) {
		super.copyInto(copy);
		copy.setInsertNulls(this.insertNulls);
		copy.setUpdateNulls(this.updateNulls);
		copy.insertSelectMode = this.insertSelectMode;
		copy.insertTarget = this.insertTarget;
		copy.insertColumns = this.insertColumns;
	}
	/**
	 * Built with this object's options, schemas and metadata, then filled through copyState.
	 */
	protected CouchbaseDmlQuery newInstance() {
		CouchbaseDmlQuery newObj = new CouchbaseDmlQuery(this.options, this.tableSchemas, this.metadata);
		copyState(newObj);
		return newObj;
	}
	/**
	 * With no explicit column list, every schema column is listed in schema order, so VALUES rows
	 * must then give one value per column.
	 */
	private ExpressionList<SelectColumn> collectColumns(InsertStatement statement) throws Exception {
		TableRef source = statement.getTable();
		if(statement.getColumns().size() > 0) {
			return statement.getColumns();
		}
		ExpressionList<SelectColumn> fieldList = new ExpressionList<SelectColumn>();
		TableSchema ts = tableSchemas.get(source.getName().toLowerCase());
		Argument attribute;
		for(int i=0; i<ts.getColumnCount(); i++) {
			attribute = ts.getColumnAt(i);
			fieldList.add(new Identifier(source, attribute.getName()));
		}
		return fieldList;
	}
	
	@Override
	protected LegacyStatementFormatter duplicate() {
		return newInstance();
	}
	/**
	 * Returns a new object through newInstance rather than Object.clone, so the copy holds only
	 * what copyState transfers.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return newInstance();
	}
}
