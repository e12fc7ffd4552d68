package JalvaNix;

import java.util.Hashtable;

/**
 * Lists the tables of the Couchbase service: keyspaces or datasets, their flavor tables
 * and, with full table support, their child tables.
 */

public class CouchbaseTableLister extends BaseProcedure implements SchemaSource {

	// Dataset types that are reported as external tables.
	private final static String[] REMOTE_AND_VIEW_TYPES = {"EXTERNAL", "VIEW"};

	private String dataverseSeparator;
	private String flavorSeparator;
	private String childSeparator;
	private String dataverse;
	private boolean useN1ql;
	// Whether child tables are listed as well.
	private boolean fullTableSupport;

	// Naming/slicing helpers
	private String flavorTableDescription(String bucket, String flavor) {
		return "A flavor table of " + bucket + " with the flavor " + CouchbaseRestClient.urlDecode(flavor);
	}

	private String createSuccessRow(String b, String p, String flavor) {
		if (StringUtil.isNullOrEmpty(flavor)) 
			return "A child table of " + b + " at the path " + p;
		else 
			return "A child table of " + b + " with the flavor " + CouchbaseRestClient.urlDecode(flavor) + " at the path " + p;
	}

	private void addChildTables(String bucket, String collection, String bucketless, String flavorSelectClause, String flavor)
  	  throws PrefixedException
	{
		String childPathTableName = null;

		if (!useN1ql && ! StringUtil.isNullOrEmpty(this.dataverse))
			childPathTableName = bucketless;
		else
			childPathTableName = bucket + (StringUtil.isNullOrEmpty(collection) ? "" : this.dataverseSeparator + collection) + (StringUtil.isNullOrEmpty(bucketless) ? "" : this.dataverseSeparator + bucketless);

		StringBuilder query = new StringBuilder();
		query.append("SELECT ").append(StringUtil.isNullOrEmpty(bucketless) ? quoteIdentifier(bucket) : quoteIdentifier(bucketless)).append(".* FROM ").append(quoteIdentifier(bucket));
		if (! StringUtil.isNullOrEmpty(collection)) query.append(".").append(quoteIdentifier(collection));
		if (! StringUtil.isNullOrEmpty(bucketless)) query.append(".").append(quoteIdentifier(bucketless));
		if (! StringUtil.isNullOrEmpty(flavorSelectClause)) query.append(" WHERE ").append(flavorSelectClause);
		String limit = options.getValue("RowScanDepth");
		if (Integer.parseInt(limit) > 0)
			query.append(" LIMIT ").append(limit);

		options.set("mode", "child_tables");
		options.set("query", query.toString());
		TransactionManager.applyDefaults(options);
		ResultStreamHandler handler = new ResultStreamHandler();
		ColumnDescriptor[] children = context.execute(handler, options);
		java.util.Arrays.sort(children, new RowComparator());
		for (ColumnDescriptor child : children) {
			String childPath = child.getValue("other:ChildPath");
			String pathSpec = child.getValue("other:PathSpec");
			String isArray = child.getValue("other:IsArray");
			String childName = "";

			if (StringUtil.isNullOrEmpty(flavorSelectClause))
				childName = childPathTableName + this.childSeparator + childPath;
			else
				childName = childPathTableName + this.flavorSeparator + flavor + this.childSeparator + childPath;

			//...Metadata
			context.put("TableName", childName);
			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			setUpdateFlags(context, this.useN1ql);
			context.put("Description", this.createSuccessRow(childPathTableName, childPath, CouchbaseRestClient.urlEncode(flavorSelectClause)));

			//...Context information
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(collection, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(bucketless, ""));
			context.put("other:FlavorExpr", CouchbaseRestClient.urlEncode(flavorSelectClause));
			context.put("other:FlavorValue", flavor);
			context.put("other:ChildPath", childPath);
			context.put("other:PathSpec", pathSpec);
			context.put("other:IsArray", isArray);

			//... other tidbits
			context.put("other:IsExternal", "false");
			addBaseNames();
			context.commitColumn();
		}
	}

	private Hashtable<String, FlavorGroup> groupByFlavor(ColumnDescriptor[] flavorData) throws PrefixedException {
		/*
		 * Schema records are marked with the @isschema column in the result set.
		 * Every other record is added to the group of its flavor value.
		 */
		Hashtable<String, FlavorGroup> flavors = new Hashtable<String, FlavorGroup>();

		FlavorGroup currentFlavorGroup = null;

		for (ColumnDescriptor current : flavorData) {
			String fv = current.getValue("other:FlavorValue");

			// If this record is not a schema record, it belongs to the group of its flavor
			if (! StringUtil.toBoolean(current.getValue("@isschema"), false)) {
				if (flavors.containsKey(fv))
					currentFlavorGroup = flavors.get(fv);
				else {
					currentFlavorGroup = new FlavorGroup(current.getValue("other:FlavorExpr"), fv);
					flavors.put(fv, currentFlavorGroup);
				}
				currentFlavorGroup.rows.add(current);
			} else {
				// A schema record whose flavor isn't in the flavors Hashtable yet adds an empty flavor group.
				if (! flavors.containsKey(fv))
					flavors.put(fv, new FlavorGroup(current.getValue("other:FlavorExpr"), fv));
			}
		}

		return flavors;
	}

	private void addInferredTables(String bucket, String collection, String bucketless)
		throws PrefixedException
	{
		options.set("bucket", bucket);
		options.set("scope", collection);
		options.set("collection", bucketless);
		options.set("mode", "schema,child_tables");
		TransactionManager.applyDefaults(options);
		InferResultParser intherp = new InferResultParser();
		ColumnDescriptor[] flavorData = context.execute(intherp, options);
		Hashtable flavors = this.groupByFlavor(flavorData);

		String flavorTableName = null;

		// The full name is always prepended.
		flavorTableName = bucket + (StringUtil.isNullOrEmpty(collection) ? "" : this.dataverseSeparator + collection) + (StringUtil.isNullOrEmpty(bucketless) ? "" : this.dataverseSeparator + bucketless);

		for (String flavorKey : StringUtil.sortedKeys(flavors, true)) {
			if (flavorKey.equals("")) continue;
			FlavorGroup currentFlavorGroup = (FlavorGroup) flavors.get(flavorKey);
			String tableName = flavorTableName + this.flavorSeparator + currentFlavorGroup.flavorValue;
			//...Metadata
			context.put("TableName", tableName);
			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", flavorTableDescription(flavorTableName, currentFlavorGroup.flavorExpr));

			//...Context information
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(collection, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(bucketless, ""));
			context.put("other:FlavorExpr", currentFlavorGroup.flavorExpr);
			context.put("other:FlavorValue", currentFlavorGroup.flavorValue);
			context.put("other:ChildPath", "");
			context.put("other:PathSpec", "");
			context.put("other:IsArray", "false");
			//... other tidbits
			context.put("other:IsExternal", "false");

			addBaseNames();
			context.commitColumn();

			if (this.fullTableSupport) {
				for (ColumnDescriptor current : currentFlavorGroup.rows) {
					String childPath = current.getValue("other:ChildPath");
					String pathSpec = current.getValue("other:PathSpec");
					String isArray = current.getValue("other:IsArray");

					tableName = flavorTableName + this.flavorSeparator + currentFlavorGroup.flavorValue + this.childSeparator + childPath;
					//...Metadata
					context.put("TableName", tableName);
					context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
					this.setUpdateFlags(context, this.useN1ql);
					context.put("Description", this.createSuccessRow(flavorTableName, childPath, currentFlavorGroup.flavorExpr));

					//...Context information
					context.put("other:Bucket", bucket);
					context.put("other:Scope", StringUtil.defaultIfNull(collection, ""));
					context.put("other:Collection", StringUtil.defaultIfNull(bucketless, ""));
					context.put("other:FlavorExpr", currentFlavorGroup.flavorExpr);
					context.put("other:FlavorValue", currentFlavorGroup.flavorValue);
					context.put("other:ChildPath", childPath);
					context.put("other:PathSpec", pathSpec);
					context.put("other:IsArray", isArray);
					//... other tidbits
					context.put("other:IsExternal", "false");

					addBaseNames();
					context.commitColumn();
				}
			}
		}

	}

	private void addDoctypeTables(String bucket, String collection, String bucketless) 
		throws PrefixedException 
	{
		DocTypeDiscovery dtdisc = new DocTypeDiscovery();
		options.set("bucket", bucket);
		options.set("scope", collection);
		options.set("collection", bucketless);
		ColumnDescriptor[] flavorData = context.execute(dtdisc, options);

		String tableName = null;
		String doctypeSourcePrefix = null;

		// The full name is always prepended.
		doctypeSourcePrefix = bucket + (StringUtil.isNullOrEmpty(collection) ? "" : this.dataverseSeparator + collection) + (StringUtil.isNullOrEmpty(bucketless) ? "" : this.dataverseSeparator + bucketless);

		for (ColumnDescriptor current : flavorData) {
			String fv = current.getValue("other:FlavorValue");
			String flavor = current.getValue("other:FlavorExpr");
			tableName = doctypeSourcePrefix + this.flavorSeparator + fv;
			//...Metadata
			context.put("TableName", tableName);
			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", this.flavorTableDescription(doctypeSourcePrefix, flavor));

			//...Context information
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(collection, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(bucketless, ""));
			context.put("other:FlavorExpr", current.getValue("other:FlavorExpr"));
			context.put("other:FlavorValue", fv);
			context.put("other:ChildPath", "");
			context.put("other:PathSpec", "");
			context.put("other:IsArray", "false");

			//... other tidbits
			context.put("other:IsExternal", "false");
			addBaseNames();
			context.commitColumn();

			if (this.fullTableSupport)
				this.addChildTables(bucket, collection, bucketless,
					CouchbaseRestClient.urlDecode(flavor), fv);

		}
	}

	/**
	 * Lists the keyspaces (N1QL) or the datasets (Analytics) with their scopes and collections,
	 * followed by their child tables and the flavor tables of the selected type detection scheme.
	 */
	private void addDatasetTables() 
		throws PrefixedException 
	{
		String query = null;
		String bucketKey = null;
		String nameKey = null;
		String scopeKey = null;
		String typeKey = null;
		String detectionMode = null;
		String typeName = null;
		
		if (this.useN1ql) {
			query = "SELECT `bucket`, `scope`, name FROM system:keyspaces";
			bucketKey = "bucket";
			scopeKey = "scope";
			nameKey = "name";

			// See whether the option for inference has been set and then generate the list.
			String detectTableTypes = this.options.getValue("TypeDetectionScheme");
			if (detectTableTypes.equals("infer"))
				detectionMode = "infer";
			else if (detectTableTypes.equals("doctype"))
				detectionMode = "doctype";
			else
				detectionMode = "none";
		} else {
			query = "SELECT DatasetName, DataverseName, DatasetType, DatatypeName FROM Metadata.`Dataset`";
			String[] namespaces = BaseProcedure.parseDataverse(dataverse);
			if (namespaces != null)
				query += " WHERE DataverseName = " + StringUtil.defaultIfNull(StringUtil.quoteLiteral(BaseProcedure.joinDataverseNames(namespaces)), "\"\"");
			else
				query += " WHERE DataverseName != \"Metadata\"";

			bucketKey = "dataversename";
			nameKey = "datasetname";
			typeKey = "datasettype";
			typeName = "datatypename";
			detectionMode = "none";
		}

		options.set("mode", "data");
		options.set("query", query);
		TransactionManager.applyDefaults(options);
		ResultStreamHandler strh = new ResultStreamHandler();
		ColumnDescriptor[] modelCols = context.execute(strh, options);

		for (int mcidx = 0; mcidx < modelCols.length; mcidx++) {
			String bucket = modelCols[mcidx].getValue(bucketKey);
			String name = modelCols[mcidx].getValue(nameKey);
			String scope = null;
			if (scopeKey != null) {
				scope = modelCols[mcidx].getValue(scopeKey);
			}
			boolean external = false;

			if (this.useN1ql && StringUtil.isNullOrEmpty(bucket)) {
				// There was no "bucket" value, so just use name.
				bucket = name;
				scope = null;
				name = null;
			}

			String shortName = null;
			if (this.useN1ql)
				shortName = StringUtil.isNullOrEmpty(name) ? bucket : (bucket + this.dataverseSeparator + scope + this.dataverseSeparator + name);
			else {
				// In Analytics mode the dataverse name holds the bucket and the scope
				String[] bucketScope = BaseProcedure.splitDataverseName(bucket);
				bucket = bucketScope[0];
				scope = bucketScope.length > 1 ? bucketScope[1] : null;
				if (! StringUtil.isNullOrEmpty(dataverse))
					shortName = name;
				else if (bucketScope.length == 1)
					shortName = bucket + this.dataverseSeparator + name;
				else 
					shortName = bucket + this.dataverseSeparator + scope + this.dataverseSeparator + name;
			}
			//...Metadata
			context.put("TableName", shortName);
			String description = "This table is stored on the Couchbase server";
			String viewDataType = null;

			if (typeKey != null) {
				external = StringUtil.contains(CouchbaseTableLister.REMOTE_AND_VIEW_TYPES, modelCols[mcidx].getValue(typeKey));
				if (StringUtil.equalsIgnoreCase(modelCols[mcidx].getValue(typeKey), "EXTERNAL"))
					description = "This table is stored on S3 or another remote source";
				else if (external)
					description = "This table is an Analytics view";
			}
			if (typeName != null) {
				viewDataType = modelCols[mcidx].getValue(typeName);
				if (StringUtil.equalsIgnoreCase(viewDataType, "AnyObject"))
					viewDataType = null;
			}

			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", description);
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(scope, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(name, ""));
			context.put("other:FlavorExpr", "");
			context.put("other:FlavorValue", "");
			context.put("other:ChildPath", "");
			context.put("other:PathSpec", "");
			context.put("other:IsArray", "false");
			context.put("other:IsExternal", external ? "true" : "false");
			context.put("other:ViewDataType", StringUtil.defaultIfNull(viewDataType, ""));
			addBaseNames();
			context.commitColumn();

			if (! external)
				if (fullTableSupport)
					try {
						this.addChildTables(bucket, scope, name, "", "");
					} catch (Exception e) {
						// Silently skip datasets that fail the child table phase
					}

			if (detectionMode.equals("doctype"))
				try {
					this.addDoctypeTables(bucket, scope, name);
				} catch (Exception e) {
					// Silently skip datasets that fail the type discovery phase.
				}
			else if (detectionMode.equals("infer"))
				this.addInferredTables(bucket, scope, name);
		}
	}

	private void addDataverseTables() 
		throws PrefixedException 
	{
		String query = null;
		String nameKey = null;
		String dvKey = null;
		String typeKey = null;
		String detectionMode = null;
		
		if (this.useN1ql) {
			query = "SELECT name FROM system:keyspaces";
			nameKey = "name";

			// See whether the option for inference has been set and then generate the list.
			String detectTableTypes = this.options.getValue("TypeDetectionScheme");
			if (detectTableTypes.equals("infer"))
				detectionMode = "infer";
			else if (detectTableTypes.equals("doctype"))
				detectionMode = "doctype";
			else
				detectionMode = "none";
		} else {
			query = "SELECT DatasetName, DataverseName, DatasetType FROM Metadata.`Dataset`";
			if (! StringUtil.isNullOrEmpty(dataverse))
				query += " WHERE DataverseName = " + StringUtil.defaultIfNull(StringUtil.quoteLiteral(dataverse), "\"\"");
			else
				query += " WHERE DataverseName != \"Metadata\"";
			nameKey = "datasetname";
			dvKey = "dataversename";
			typeKey = "datasettype";
			detectionMode = "none";
		}

		options.set("mode", "data");
		options.set("query", query);
		TransactionManager.applyDefaults(options);
		ResultStreamHandler strh = new ResultStreamHandler();
		ColumnDescriptor[] modelCols = context.execute(strh, options);
		String tableName = "";

		for (int mcidx = 0; mcidx < modelCols.length; mcidx++) {
			String name = modelCols[mcidx].getValue(nameKey);
			String dataverse = null;
			if (dvKey != null) {
				dataverse = modelCols[mcidx].getValue(dvKey);
			}
			boolean external = false;

			if (dvKey != null && StringUtil.isNullOrEmpty(this.dataverse))
				tableName = dataverse + this.dataverseSeparator + name;
			else
				tableName = name;

			//...Metadata
			context.put("TableName", tableName);
			String descClause = "This table is stored on the Couchbase server";
			if (typeKey != null) {
				external = StringUtil.equalsIgnoreCase("EXTERNAL", modelCols[mcidx].getValue(typeKey));
				if (external) descClause = "This table is stored on S3 or another remote source";
			}

			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", descClause);
			context.put("other:Bucket", this.useN1ql ? name : dataverse);
			context.put("other:Scope", "");
			context.put("other:Collection", this.useN1ql ? "" : name);
			context.put("other:FlavorExpr", "");
			context.put("other:FlavorValue", "");
			context.put("other:ChildPath", "");
			context.put("other:PathSpec", "");
			context.put("other:IsArray", "false");
			context.put("other:IsExternal", external ? "true" : "false");
			addBaseNames();
			context.commitColumn();

			if (! external)
				if (fullTableSupport)
					try {
						if (this.useN1ql)
							this.addChildTables(name, "", "", "", "");
						else
							this.addChildTables(dataverse, "", name, "", "");
					} catch (Exception e) {
						// Silently skip datasets that fail the child table phase
					}

			if (detectionMode.equals("doctype"))
				try {
					this.addDoctypeTables(name, null, null);
				} catch (Exception e) {
					// Silently skip datasets that fail the type discovery phase.
				}
			else if (detectionMode.equals("infer"))
				this.addInferredTables(name, null, null);
		}
	}

	@Override
	public String getDescription() {
		return "";
	}

	private void addBaseNames() throws PrefixedException {
		context.put("BaseCatalogName", this.baseCatalogName);
		context.put("BaseSchemaName", this.baseSchemaName);
	}

	private String baseCatalogName;
	private String baseSchemaName;

	@Override
	public void execute(RequestContext context) 
		throws PrefixedException 
	{
		configure(context);
		this.baseCatalogName = ((ConnectionInfo) context.getObject("connection")).getCatalog();
		this.baseSchemaName = ((ConnectionInfo) context.getObject("connection")).getSchema();

		String filter = this.options.getValue("TableSupport");

		// Table listing is switched off.
		if (StringUtil.equalsIgnoreCase(filter, "None"))
			return;

		this.dataverse = options.getValue("Dataverse");
		dataverseSeparator = options.getValue("DataverseSeparator");
		this.flavorSeparator = this.options.getValue("FlavorSeparator");
		this.childSeparator = this.options.getValue("ChildSeparator");

		this.fullTableSupport = StringUtil.equalsIgnoreCase(filter, "Full");
		String cbsrv = options.getValue("CouchbaseService");
		this.useN1ql = StringUtil.equalsIgnoreCase(cbsrv, "n1ql");

		if (this.useN1ql) {
			if (! ConfigParser.isN1qlAvailable(context)) 
				return;
		} else {
			if (! ConfigParser.isAnalyticsAvailable(context)) 
				return;
		}

		if (this.supportsCollections) {
			this.addDatasetTables();
		} else
			{
			this.addDataverseTables();
		}
	}

	private void setUpdateFlags(RequestContext c, boolean n1ql) throws PrefixedException {
		c.put("IsInsertable", n1ql ? "true" : "false");
		c.put("IsUpdateable", n1ql ? "true" : "false");
		c.put("IsDeletable", n1ql ? "true" : "false");
	}

}
