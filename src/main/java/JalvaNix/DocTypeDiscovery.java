/*
 * Finds the distinct values of a configured doc-type field. execute builds a SELECT of that field
 * from the bucket, narrowed by scope and collection when set and capped by RowScanDepth. It runs
 * the query in schema-and-data mode with this object as the row callback. finish reads schema rows
 * to learn the field's SQL type. For each new non-empty data value, it stores a filter expression
 * and the value in the context and flushes them. seenValues keeps repeats out, and columnType
 * decides whether values are quoted.
 */
package JalvaNix;

import java.sql.Types;
import java.util.Hashtable;

public class DocTypeDiscovery extends BaseProcedure
	implements SchemaSource, OptionsAware {

	private String docTypeField;
	private int columnType;
	private Hashtable<String, String> seenValues;

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Discovers unique doc flavor types
	 */
	@Override
	public void execute(RequestContext discoveryRequest) throws PrefixedException {
		configure(discoveryRequest);

		// The bucket option must be present before any query is built.
		requireOption("DiscoverDocTypes", "bucket");

		seenValues = new Hashtable<String, String>();
		String bucket = discoveryRequest.getValue("bucket");
		String scope = context.getValue("scope");
		String collection = context.getValue("collection");
		docTypeField = options.getValue("DocTypeField");
		// VARCHAR is the default type until a schema row for the field says otherwise.
		columnType = Types.VARCHAR;

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(quoteIdentifier(docTypeField));
		query.append(" FROM ");
		query.append(quoteIdentifier(bucket));
		if(!StringUtil.isNullOrEmpty(scope))
			query.append(".").append(quoteIdentifier(scope));
		if(!StringUtil.isNullOrEmpty(collection))
			query.append(".").append(quoteIdentifier(collection));
		String scanDepth = options.getValue("RowScanDepth");
		// A depth of zero or less scans without a LIMIT clause.
		if(Integer.parseInt(scanDepth) > 0) {
			query.append(" LIMIT ");
			query.append(scanDepth);
		}

		// reset the mode
		options.set("mode", "schema,data");
		options.set("query", query.toString());

		TransactionManager.applyDefaults(options);

		discoveryRequest.execute(new ResultStreamHandler(), options, this);
	}

	/**
	 * Collects a doc flavor type from each row - usually a different one.
	 */
	@Override
	public void finish(RequestContext ctx) throws PrefixedException { ColumnDescriptor desc = ctx.getCurrentRow();

		// return the column data type for the flavor field
		if(StringUtil.toBoolean(desc.getValue("@isschema"), false)) {
			// Schema rows only update columnType and never produce output.
			if(desc.getValue("ColumnName").equals(docTypeField))
				columnType = TypeUtil.toSqlType(desc.getValue("DataTypeName"));
			return;
		}

		String value = desc.getValue(docTypeField);
		if(StringUtil.isNullOrEmpty(value))
			return;

		// Each distinct value is emitted once, however many rows carry it.
		if(!seenValues.containsKey(value)) {
			seenValues.put(value, value);
			String expr;

			// Character, binary and date/time types are compared against a quoted literal; any
			// other type uses the bare value, e.g. a numeric field with value 3 gives the quoted
			// field name = 3.
			boolean isStr = (columnType == Types.VARCHAR || columnType == Types.VARBINARY
				|| columnType == Types.TIMESTAMP || columnType == Types.TIME
				|| columnType == Types.DATE);
			if(isStr)
				expr = quoteIdentifier(docTypeField)+" = "+StringUtil.quoteLiteral(value);
			else
				expr = quoteIdentifier(docTypeField)+" = "+value;

			// The expression is URL-encoded before it is stored, while the raw value is stored
			// unchanged.
			context.put("other:FlavorExpr", CouchbaseRestClient.urlEncode(expr));
			context.put("other:FlavorValue", value);
			context.flush();
		}
	}
}
