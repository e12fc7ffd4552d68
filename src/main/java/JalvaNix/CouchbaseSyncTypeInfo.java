/*
 * Describes the SQL dialect for a sync Couchbase driver: it recognizes its URL or driver class,
 * sets the enabled flag on the inherited default config, reports an empty schema separator and
 * lists six data types. ensureExists probes a table through the base class getColumns and, when
 * nothing usable comes back, renders and runs a create statement through executeQuery.
 */
package JalvaNix;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class CouchbaseSyncTypeInfo extends JdbcDialect {
	public CouchbaseSyncTypeInfo(DialectContext metaInfo) {
		super(metaInfo);
	}

	@Override
	public String getDriverName(){
		return "SyncCouchbase";
	}


	/**
	 * Returns true if jdbcUrl matches "SyncCouchbase" or the sync driver class name.
	 * 
	 * @param jdbcUrl the jdbcUrl to check
	 * @return <strong>true</strong> SyncCouchbase, else <strong>false</strong>
	 */
	public static boolean isSyncUrl(String jdbcUrl){
		if (StringUtil.isNullOrEmpty(jdbcUrl))
			return false;

		// Either the short driver name or the full driver class name counts as a match;
		// StringUtil.matches decides how the strings are compared.
		return (StringUtil.matches(jdbcUrl, "SyncCouchbase") || StringUtil.matches(jdbcUrl, "cdata.jdbc.couchbasesync.CouchbaseSyncDriver"));
	}
	
	@Override
	public DriverConfig configureDefaults() {
		DriverConfig config = super.configureDefaults();
		
		// Only this flag is changed; every other setting comes from the base class defaults.
		config.enabled = true;
		
		return config;
	}

	/**
	 * @return the string that separates schemas from tables.
	 * @throws Exception 
	 */
	@Override
	public String getSchemaSeparator(boolean escaped) throws Exception {
		// The same empty string is returned whether or not the escaped form is requested.
		return "";
	}
	
	/**
	 * Returns a Vector of DataTypeInfo objects holding the standard types.
	 * @return
	 * @throws SQLException
	 */
	@Override
	protected Vector getTypeInfo() throws SQLException{
		Vector<DataTypeInfo> result = new Vector<DataTypeInfo>();
		DataTypeInfo info;
		
		info = new DataTypeInfo();
		info.typeName = "VARCHAR";
		info.dataType = Types.VARCHAR;
		// Integer.MAX_VALUE marks the length as open-ended; createFormat takes the requested
		// length in place of {0}.
		info.precision = Integer.MAX_VALUE;
		info.createFormat = "VARCHAR({0})";
		info.createParams = "length";
		info.localTypeName = "VARCHAR";
		info.fixedPrecision = false;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);
		
		info = new DataTypeInfo();
		info.typeName = "BIT";
		// BIT is reported as Types.BOOLEAN, not Types.BIT.
		info.dataType = Types.BOOLEAN;
		info.precision = 1;
		info.createFormat = "BIT";
		info.createParams = null;
		info.localTypeName = "BIT";
		info.fixedPrecision = true;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);
		
		info = new DataTypeInfo();
		info.typeName = "INTEGER";
		info.dataType = Types.INTEGER;
		info.precision = 10;
		info.createFormat = "INTEGER";
		info.createParams = null;
		info.localTypeName = "INTEGER";
		info.fixedPrecision = true;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);
		
		info = new DataTypeInfo();
		info.typeName = "DATE";
		info.dataType = Types.DATE;
		info.precision = 3;
		info.createFormat = "DATE";
		info.createParams = null;
		info.localTypeName = "DATE";
		info.fixedPrecision = true;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);
		
		info = new DataTypeInfo();
		info.typeName = "TIME";
		info.dataType = Types.TIME;
		info.precision = 5;
		info.createFormat = "TIME";
		info.createParams = null;
		info.localTypeName = "TIME";
		info.fixedPrecision = true;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);		
		
		info = new DataTypeInfo();
		info.typeName = "TIMESTAMP";
		// Unlike the other entries, TIMESTAMP reports a driver-specific code as dataType and keeps
		// the standard Types.TIMESTAMP in baseDataType, with TIMESTAMP_TZ as its local name.
		info.dataType = 132184;
		info.baseDataType = Types.TIMESTAMP;
		info.precision = 8;
		info.createFormat = "TIMESTAMP";
		info.createParams = null;
		info.localTypeName = "TIMESTAMP_TZ";
		info.fixedPrecision = true;
		info.nullable = true;
		info.literalPrefix = null;
		info.literalSuffix = null;
		result.add(info);
		
		return result;
	}
	
	@Override
	public void ensureExists(TableRef table, boolean recursive) throws Exception {

		// look if the table has columns
		boolean exists = false;
		
		try {
			
			// Any error from this lookup is swallowed below, so a failed lookup counts as a
			// missing table and leads to a create attempt.
			Argument[] columns = this.getColumns(table.getCatalog(), table.getSchema(), table.getName(), (String) null);
			
			// A table reported with zero columns is treated the same as an absent one.
			if (columns != null && columns.length > 0)
				exists = true;
			
		} catch (Exception e) {
		}
		
		if (!exists) {
			
			TableStatement tableStatement = new TableStatement(null);
			tableStatement.setTable(table);
			
			QueryOptions statementRenderer = QueryOptions.create();
			// The renderer turns the statement into SQL text, which is parsed again into a
			// SqlStatement before being run; the result of executeQuery is not used.
			statementRenderer.build(tableStatement);
			
			executeQuery(new QueryRequest(SqlStatement.parse(statementRenderer.getQuery()), 1), null, 0);
		}
	}	
}
