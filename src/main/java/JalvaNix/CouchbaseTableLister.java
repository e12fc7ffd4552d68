/*
 * Builds the table listing of a Couchbase connection by putting one metadata row per table into
 * the request context and committing it with commitColumn. execute reads the options into fields
 * and then picks a listing path from supportsCollections: keyspaces or datasets with scopes and
 * collections, or the older bucket and dataverse listing. Each base table may be followed by child
 * tables from a child_tables query and by flavor tables from inference or document type discovery.
 * Every step writes its mode, query, bucket, scope or collection into the same shared options
 * object, overwriting what the previous step left there.
 */
package JalvaNix;

import java.util.Hashtable;

/**
 * Lists the tables of the Couchbase service: keyspaces or datasets, their flavor tables
 * and, with full table support, their child tables.
 */

public class CouchbaseTableLister extends BaseProcedure implements SchemaSource {

	// Dataset types that are reported as external tables.
	private final static String[] REMOTE_AND_VIEW_TYPES = {"EXTERNAL", "VIEW"};

	/**
	 * These are read from options in execute. The dataverse separator joins bucket, scope and
	 * collection, the flavor separator comes before a flavor value, and the child separator comes
	 * before a child path.
	 */
	private String dataverseSeparator;
	private String flavorSeparator;
	private String childSeparator;
	/**
	 * This is the Dataverse option; when it is set, Analytics table names leave out the dataverse
	 * prefix.
	 */
	private String dataverse;
	/**
	 * True for the N1QL service and false for Analytics; it decides the queries, the table type
	 * and whether rows are writable.
	 */
	private boolean useN1ql;
	// Whether child tables are listed as well.
	private boolean fullTableSupport;

	// Naming/slicing helpers
	private String flavorTableDescription(String bucket, String flavor) {
		// The flavor arrives URL-encoded and is decoded only for the readable text.
		return "A flavor table of " + bucket + " with the flavor " + CouchbaseRestClient.urlDecode(flavor);
	}

	private String childTableDescription(String baseTableName, String childTablePath, String flavor) {
		if (StringUtil.isNullOrEmpty(flavor)) 
			return "A child table of " + baseTableName + " at the path " + childTablePath;
		else 
			return "A child table of " + baseTableName + " with the flavor " + CouchbaseRestClient.urlDecode(flavor) + " at the path " + childTablePath;
	}

	/**
	 * Scans sample documents of one keyspace and commits one child table row per child path that
	 * the handler reports. flavorSelectClause is the decoded WHERE condition that limits the scan
	 * to one flavor, and flavor is the value used in table names.
	 */
	private void addChildTables(String bucket, String keyspaceScope, String keyspaceCollection, String flavorSelectClause, String flavor)
  	  throws PrefixedException
	{
		String childPathTableName = null;

		// Analytics with a Dataverse option uses the bare collection name, which matches its base
		// table name. Otherwise the full path is joined: bucket b, scope s, collection c and
		// separator . give b.s.c, and bucket b alone gives b.
		if (!useN1ql && ! StringUtil.isNullOrEmpty(this.dataverse))
			childPathTableName = keyspaceCollection;
		else
			childPathTableName = bucket + (StringUtil.isNullOrEmpty(keyspaceScope) ? "" : this.dataverseSeparator + keyspaceScope) + (StringUtil.isNullOrEmpty(keyspaceCollection) ? "" : this.dataverseSeparator + keyspaceCollection);

		StringBuilder query = new StringBuilder();
		// The projection is aliased by the last path part, so with collection c the query reads
		// SELECT c.* FROM b.s.c, with each part passed through quoteIdentifier.
		query.append("SELECT ").append(StringUtil.isNullOrEmpty(keyspaceCollection) ? quoteIdentifier(bucket) : quoteIdentifier(keyspaceCollection)).append(".* FROM ").append(quoteIdentifier(bucket));
		if (! StringUtil.isNullOrEmpty(keyspaceScope)) query.append(".").append(quoteIdentifier(keyspaceScope));
		if (! StringUtil.isNullOrEmpty(keyspaceCollection)) query.append(".").append(quoteIdentifier(keyspaceCollection));
		if (! StringUtil.isNullOrEmpty(flavorSelectClause)) query.append(" WHERE ").append(flavorSelectClause);
		// RowScanDepth must parse as an integer, or parseInt throws. Zero or a negative value adds
		// no LIMIT, so every document is scanned.
		String limit = options.getValue("RowScanDepth");
		if (Integer.parseInt(limit) > 0)
			query.append(" LIMIT ").append(limit);

		// These entries overwrite whatever the previous step left in the shared options.
		options.set("mode", "child_tables");
		options.set("query", query.toString());
		TransactionManager.applyDefaults(options);
		ResultStreamHandler handler = new ResultStreamHandler();
		ColumnDescriptor[] children = context.execute(handler, options);
		// Rows are sorted with RowComparator, so child tables are committed in the comparator's
		// order.
		java.util.Arrays.sort(children, new RowComparator());
		for (ColumnDescriptor child : children) {
			String childPath = child.getValue("other:ChildPath");
			String pathSpec = child.getValue("other:PathSpec");
			String isArray = child.getValue("other:IsArray");
			String childName = "";

			// For example, base b, flavor value t1, child path addr and the separators . and _
			// give b_addr without a flavor clause and b.t1_addr with one.
			if (StringUtil.isNullOrEmpty(flavorSelectClause))
				childName = childPathTableName + this.childSeparator + childPath;
			else
				childName = childPathTableName + this.flavorSeparator + flavor + this.childSeparator + childPath;

			//...Metadata
			context.put("TableName", childName);
			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			setUpdateFlags(context, this.useN1ql);
			// The clause is encoded here because childTableDescription decodes it again for
			// display.
			context.put("Description", this.childTableDescription(childPathTableName, childPath, CouchbaseRestClient.urlEncode(flavorSelectClause)));

			//...Context information
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(keyspaceScope, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(keyspaceCollection, ""));
			// The flavor clause is stored URL-encoded, the same form that addDoctypeTables decodes
			// before using a FlavorExpr as a WHERE condition.
			context.put("other:FlavorExpr", CouchbaseRestClient.urlEncode(flavorSelectClause));
			context.put("other:FlavorValue", flavor);
			context.put("other:ChildPath", childPath);
			context.put("other:PathSpec", pathSpec);
			context.put("other:IsArray", isArray);

			//... other tidbits
			context.put("other:IsExternal", "false");
			addBaseNames();
			// Each child path is committed once, after all of that row's entries have been put.
			context.commitColumn();
		}
	}

	/**
	 * Besides grouping, a flavor that appears only in schema rows still gets a group with no rows,
	 * so it yields a flavor table without children. A group takes its FlavorExpr from the first
	 * row seen with that flavor value.
	 */
	private Hashtable<String, FlavorGroup> groupByFlavor(ColumnDescriptor[] flavorData) throws PrefixedException {
		/*
		 * Schema records are marked with the @isschema column in the result set.
		 * Every other record is added to the group of its flavor value.
		 */
		Hashtable<String, FlavorGroup> flavors = new Hashtable<String, FlavorGroup>();

		FlavorGroup currentFlavorGroup = null;

		for (ColumnDescriptor current : flavorData) {
			String rowFlavorValue = current.getValue("other:FlavorValue");

			// If this record is not a schema record, it belongs to the group of its flavor
			if (! StringUtil.toBoolean(current.getValue("@isschema"), false)) {
				if (flavors.containsKey(rowFlavorValue))
					currentFlavorGroup = flavors.get(rowFlavorValue);
				else {
					currentFlavorGroup = new FlavorGroup(current.getValue("other:FlavorExpr"), rowFlavorValue);
					flavors.put(rowFlavorValue, currentFlavorGroup);
				}
				currentFlavorGroup.rows.add(current);
			} else {
				// A schema record whose flavor isn't in the flavors Hashtable yet adds an empty flavor group.
				if (! flavors.containsKey(rowFlavorValue))
					flavors.put(rowFlavorValue, new FlavorGroup(current.getValue("other:FlavorExpr"), rowFlavorValue));
			}
		}

		return flavors;
	}

	/**
	 * Runs inference over one keyspace in schema,child_tables mode and commits one flavor table
	 * per flavor value. With full table support, each flavor table is followed by that flavor's
	 * child tables, which are taken from the same inference rows without a second query.
	 */
	private void addInferredTables(String bucket, String keyspaceScope, String keyspaceCollection)
		throws PrefixedException
	{
		options.set("bucket", bucket);
		options.set("scope", keyspaceScope);
		options.set("collection", keyspaceCollection);
		options.set("mode", "schema,child_tables");
		TransactionManager.applyDefaults(options);
		InferResultParser inferParser = new InferResultParser();
		ColumnDescriptor[] flavorData = context.execute(inferParser, options);
		Hashtable flavors = this.groupByFlavor(flavorData);

		String flavorTableName = null;

		// The full name is always prepended.
		flavorTableName = bucket + (StringUtil.isNullOrEmpty(keyspaceScope) ? "" : this.dataverseSeparator + keyspaceScope) + (StringUtil.isNullOrEmpty(keyspaceCollection) ? "" : this.dataverseSeparator + keyspaceCollection);

		// Keys come in the order sortedKeys gives. The empty flavor value is skipped, so documents
		// without a flavor produce no flavor table.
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
			context.put("other:Scope", StringUtil.defaultIfNull(keyspaceScope, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(keyspaceCollection, ""));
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

					// Child names take the form base, flavor separator, flavor value, child
					// separator, child path.
					tableName = flavorTableName + this.flavorSeparator + currentFlavorGroup.flavorValue + this.childSeparator + childPath;
					//...Metadata
					context.put("TableName", tableName);
					context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
					this.setUpdateFlags(context, this.useN1ql);
					context.put("Description", this.childTableDescription(flavorTableName, childPath, currentFlavorGroup.flavorExpr));

					//...Context information
					context.put("other:Bucket", bucket);
					context.put("other:Scope", StringUtil.defaultIfNull(keyspaceScope, ""));
					context.put("other:Collection", StringUtil.defaultIfNull(keyspaceCollection, ""));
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

	/**
	 * Runs document type discovery over one keyspace and commits a flavor table for each row
	 * returned. With full table support, each flavor is then scanned again by addChildTables,
	 * using its decoded FlavorExpr as the WHERE condition.
	 */
	private void addDoctypeTables(String bucket, String keyspaceScope, String keyspaceCollection) 
		throws PrefixedException 
	{
		DocTypeDiscovery docTypeDiscovery = new DocTypeDiscovery();
		options.set("bucket", bucket);
		options.set("scope", keyspaceScope);
		options.set("collection", keyspaceCollection);
		ColumnDescriptor[] flavorData = context.execute(docTypeDiscovery, options);

		String tableName = null;
		String doctypeSourcePrefix = null;

		// The full name is always prepended.
		doctypeSourcePrefix = bucket + (StringUtil.isNullOrEmpty(keyspaceScope) ? "" : this.dataverseSeparator + keyspaceScope) + (StringUtil.isNullOrEmpty(keyspaceCollection) ? "" : this.dataverseSeparator + keyspaceCollection);

		for (ColumnDescriptor current : flavorData) {
			String rowFlavorValue = current.getValue("other:FlavorValue");
			String flavor = current.getValue("other:FlavorExpr");
			tableName = doctypeSourcePrefix + this.flavorSeparator + rowFlavorValue;
			//...Metadata
			context.put("TableName", tableName);
			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", this.flavorTableDescription(doctypeSourcePrefix, flavor));

			//...Context information
			context.put("other:Bucket", bucket);
			context.put("other:Scope", StringUtil.defaultIfNull(keyspaceScope, ""));
			context.put("other:Collection", StringUtil.defaultIfNull(keyspaceCollection, ""));
			context.put("other:FlavorExpr", current.getValue("other:FlavorExpr"));
			context.put("other:FlavorValue", rowFlavorValue);
			context.put("other:ChildPath", "");
			context.put("other:PathSpec", "");
			context.put("other:IsArray", "false");

			//... other tidbits
			context.put("other:IsExternal", "false");
			addBaseNames();
			context.commitColumn();

			// The decoded expression filters the child scan, while the raw flavor value names the
			// child tables.
			if (this.fullTableSupport)
				this.addChildTables(bucket, keyspaceScope, keyspaceCollection,
					CouchbaseRestClient.urlDecode(flavor), rowFlavorValue);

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
		
		// N1QL lists every keyspace with its bucket and scope. Only this service honours
		// TypeDetectionScheme, and any value other than infer or doctype means none.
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
			// Analytics reads dataset metadata, limited to the configured dataverse or, without
			// one, to every dataverse except Metadata itself.
			query = "SELECT DatasetName, DataverseName, DatasetType, DatatypeName FROM Metadata.`Dataset`";
			String[] namespaces = BaseProcedure.parseDataverse(dataverse);
			if (namespaces != null)
				query += " WHERE DataverseName = " + StringUtil.defaultIfNull(StringUtil.quoteLiteral(BaseProcedure.joinDataverseNames(namespaces)), "\"\"");
			else
				query += " WHERE DataverseName != \"Metadata\"";

			// Analytics rows also carry a dataset type and a datatype, and flavor detection is
			// always off for this service.
			bucketKey = "dataversename";
			nameKey = "datasetname";
			typeKey = "datasettype";
			typeName = "datatypename";
			detectionMode = "none";
		}

		options.set("mode", "data");
		options.set("query", query);
		TransactionManager.applyDefaults(options);
		ResultStreamHandler listingHandler = new ResultStreamHandler();
		ColumnDescriptor[] datasetRows = context.execute(listingHandler, options);

		for (int datasetIndex = 0; datasetIndex < datasetRows.length; datasetIndex++) {
			String bucket = datasetRows[datasetIndex].getValue(bucketKey);
			String name = datasetRows[datasetIndex].getValue(nameKey);
			String scope = null;
			if (scopeKey != null) {
				scope = datasetRows[datasetIndex].getValue(scopeKey);
			}
			boolean external = false;

			// A keyspace row with an empty bucket stands for a bare bucket, so its name becomes
			// the bucket and the scope and collection are cleared.
			if (this.useN1ql && StringUtil.isNullOrEmpty(bucket)) {
				// There was no "bucket" value, so just use name.
				bucket = name;
				scope = null;
				name = null;
			}

			String shortName = null;
			// For example, bucket b, scope s, name c and separator . give b.s.c, and a bare bucket
			// gives b.
			if (this.useN1ql)
				shortName = StringUtil.isNullOrEmpty(name) ? bucket : (bucket + this.dataverseSeparator + scope + this.dataverseSeparator + name);
			else {
				// In Analytics mode the dataverse name holds the bucket and the scope
				String[] bucketScope = BaseProcedure.splitDataverseName(bucket);
				// splitDataverseName yields one part for a plain dataverse or two parts for bucket
				// and scope. With a Dataverse option set, only the dataset name is shown.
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
				// Both EXTERNAL and VIEW datasets count as external, which keeps them out of the
				// child table phase; only the description tells the two apart.
				external = StringUtil.contains(CouchbaseTableLister.REMOTE_AND_VIEW_TYPES, datasetRows[datasetIndex].getValue(typeKey));
				if (StringUtil.equalsIgnoreCase(datasetRows[datasetIndex].getValue(typeKey), "EXTERNAL"))
					description = "This table is stored on S3 or another remote source";
				else if (external)
					description = "This table is an Analytics view";
			}
			if (typeName != null) {
				viewDataType = datasetRows[datasetIndex].getValue(typeName);
				// An AnyObject datatype is reported as no view type and stored as an empty string.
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

			// Child tables are listed only for non-external datasets and only with full table
			// support.
			if (! external)
				if (fullTableSupport)
					try {
						this.addChildTables(bucket, scope, name, "", "");
					} catch (Exception e) {
						// Silently skip datasets that fail the child table phase
					}

			// Unlike the child table and doctype phases, an inference failure is not caught and
			// ends the whole listing.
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

	/**
	 * Lists tables when collections are not supported. In N1QL each keyspace name is a bucket
	 * table. In Analytics each dataset is named dataverse, separator, dataset, unless the
	 * Dataverse option fixes the dataverse. Child and flavor tables follow as in the dataset
	 * listing, but with no scope or collection.
	 */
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
		ResultStreamHandler listingHandler = new ResultStreamHandler();
		ColumnDescriptor[] datasetRows = context.execute(listingHandler, options);
		String tableName = "";

		for (int datasetIndex = 0; datasetIndex < datasetRows.length; datasetIndex++) {
			String name = datasetRows[datasetIndex].getValue(nameKey);
			// This local variable shadows the field, so the Dataverse option is read through
			// this.dataverse.
			String dataverse = null;
			if (dvKey != null) {
				dataverse = datasetRows[datasetIndex].getValue(dvKey);
			}
			boolean external = false;

			if (dvKey != null && StringUtil.isNullOrEmpty(this.dataverse))
				tableName = dataverse + this.dataverseSeparator + name;
			else
				tableName = name;

			//...Metadata
			context.put("TableName", tableName);
			String tableDescription = "This table is stored on the Couchbase server";
			if (typeKey != null) {
				// Only EXTERNAL counts as external on this path, so VIEW datasets still get child
				// tables.
				external = StringUtil.equalsIgnoreCase("EXTERNAL", datasetRows[datasetIndex].getValue(typeKey));
				if (external) tableDescription = "This table is stored on S3 or another remote source";
			}

			context.put("TableType", this.useN1ql ? "TABLE" : "VIEW");
			this.setUpdateFlags(context, this.useN1ql);
			context.put("Description", tableDescription);
			// N1QL stores the keyspace name as the bucket; Analytics stores the dataverse as the
			// bucket and the dataset as the collection.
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
						// Analytics passes the dataverse as the bucket and the dataset as the
						// collection, so the child query reads FROM dataverse.dataset.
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

	/**
	 * Every row carries the connection's catalog and schema names, which execute reads before any
	 * listing starts.
	 */
	private void addBaseNames() throws PrefixedException {
		context.put("BaseCatalogName", this.baseCatalogName);
		context.put("BaseSchemaName", this.baseSchemaName);
	}

	private String baseCatalogName;
	private String baseSchemaName;

	/**
	 * Stops early when TableSupport is None or when the chosen service is unavailable. Any
	 * TableSupport value other than Full lists base and flavor tables without child tables. The
	 * inherited supportsCollections flag picks which listing path runs.
	 */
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
		String serviceOption = options.getValue("CouchbaseService");
		// Any service value other than n1ql, compared without regard to case, selects Analytics.
		this.useN1ql = StringUtil.equalsIgnoreCase(serviceOption, "n1ql");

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

	/**
	 * N1QL tables are marked insertable, updatable and deletable, while Analytics views are marked
	 * read-only.
	 */
	private void setUpdateFlags(RequestContext c, boolean n1ql) throws PrefixedException {
		c.put("IsInsertable", n1ql ? "true" : "false");
		c.put("IsUpdateable", n1ql ? "true" : "false");
		c.put("IsDeletable", n1ql ? "true" : "false");
	}

}
