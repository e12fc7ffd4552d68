package JalvaNix;

import java.sql.Types;
import java.util.Hashtable;

public class DocTypeDiscovery extends BaseProcedure
	implements Procedure, Configurable {

	private String docTypeField;
	private int columnType;
	private Hashtable<String, String> seenValues;

	@Override
	public String getPrefix() {
		return "";
	}

	/**
	 * Discovers unique doc flavor types
	 */
	@Override
	public void discoverDocTypes(RequestContext sctx) throws ProcedureException {
		configure(sctx);

		requireOption("DiscoverDocTypes", "bucket");

		seenValues = new Hashtable<String, String>();
		String bucket = sctx.getOption("bucket");
		String scope = context.getOption("scope");
		String collection = context.getOption("collection");
		docTypeField = options.getOption("DocTypeField");
		columnType = Types.VARCHAR;

		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(quoteIdentifier(docTypeField));
		query.append(" FROM ");
		query.append(quoteIdentifier(bucket));
		if(!StringUtils.isEmpty(scope))
			query.append(".").append(quoteIdentifier(scope));
		if(!StringUtils.isEmpty(collection))
			query.append(".").append(quoteIdentifier(collection));
		String scanDepth = options.getOption("RowScanDepth");
		if(Integer.parseInt(scanDepth) > 0) {
			query.append(" LIMIT ");
			query.append(scanDepth);
		}

		// reset the mode
		options.setProperty("mode", "schema,data");
		options.setProperty("query", query.toString());

		TransactionManager.applyDefaults(options);

		sctx.execute(new ResultStreamHandler(), options, this);
	}

	/**
	 * Collects a doc flavor type from each row - usually a different one.
	 */
	@Override
	public void collectDocType(ColumnDescriptor desc) throws ProcedureException {

		// return the column data type for the flavor field
		if(StringUtils.toBoolean(desc.getAttribute("@isschema"), false)) {
			if(desc.getAttribute("ColumnName").equals(docTypeField))
				columnType = JdbcTypes.fromName(desc.getAttribute("DataTypeName"));
			return;
		}

		String value = desc.getAttribute(docTypeField);
		if(StringUtils.isEmpty(value))
			return;

		if(!seenValues.containsKey(value)) {
			seenValues.put(value, value);
			String expr;

			boolean isStr = (columnType == Types.VARCHAR || columnType == Types.VARBINARY
				|| columnType == Types.TIMESTAMP || columnType == Types.TIME
				|| columnType == Types.DATE);
			if(isStr)
				expr = quoteIdentifier(docTypeField)+" = '"+value+"'";
			else
				expr = quoteIdentifier(docTypeField)+" = "+value;

			context.putValue("other:FlavorExpr", CouchbaseRestClient.urlEncode(expr));
			context.putValue("other:FlavorValue", value);
			context.flush();
		}
	}
}
