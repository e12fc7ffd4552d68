package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class CouchbaseTableMetadata extends CouchbaseTableSupport implements SchemaSource {
	private String tableName;
	private String periodsSeparator;
	private String dataverseSeparator;
	private boolean typeDetectionEnabled;
	private boolean exposeTtl;
	private boolean newChildJoinsMode;
	private String baseCatalogName;
	private String baseSchemaName;
	private int configuredMaxColumnNameSize;
	private String isReadOnly;

	@Override
	public String getKind() {
		return "";
	}

	private void addStandardProperties() throws PrefixedException {
		context.setColumnValue("BaseCatalogName", baseCatalogName);
		context.setColumnValue("BaseSchemaName", baseSchemaName);
		context.setColumnValue("IsReadOnly", isReadOnly);
		context.setColumnValue("IsStandardColumn", "false");
	}

	private void addNonPkProperties(boolean isRequired, boolean isInsertable, boolean isUpdateable)
			throws PrefixedException {
		if (!StringUtil.isEqual(isReadOnly, "true")) {
			context.setColumnValue("IsRequired", StringUtil.booleanToString(isRequired));
			context.setColumnValue("IsInsertable", StringUtil.booleanToString(isInsertable));
			context.setColumnValue("IsUpdateable", StringUtil.booleanToString(isUpdateable));
		}
	}

	private ColumnDescriptor[] filterByFlavor(ColumnDescriptor[] cd, String flavorExpr) throws PrefixedException {
		ArrayList<ColumnDescriptor> filteredCd = new ArrayList<ColumnDescriptor>();
		for (int i = 0; i < cd.length; i++) {
			if (cd[i].getValue("other:FlavorExpr").equals(flavorExpr)) {
				filteredCd.add(cd[i]);
			}
		}
		return renameDuplicateColumns((ColumnDescriptor[]) filteredCd.toArray(new ColumnDescriptor[filteredCd.size()]));
	}

	private ColumnDescriptor[] dedupeColumns(ColumnDescriptor[] cd) throws PrefixedException {
		ArrayList<ColumnDescriptor> dedupedCd = new ArrayList<ColumnDescriptor>();
		Hashtable<String, Integer> seenCols = new Hashtable();
		for (int i = 0; i < cd.length; i++) {
			String fieldName = cd[i].getValue("other:Field");
			if (StringUtil.isNullOrEmpty(fieldName)) {
				fieldName = cd[i].getValue("other:Path");
			}
			String colPathSpec = cd[i].getValue("other:PathSpec");
			String key = colPathSpec + "|" + fieldName;
			if (seenCols.containsKey(key)) {
				ColumnDescriptor dupDesc = (ColumnDescriptor) dedupedCd.get(((Integer) seenCols.get(key)).intValue());

				String dupType = dupDesc.getValue("DataTypeName");
				String type = cd[i].getValue("DataTypeName");
				boolean combinableTypes = StringUtil.isEqual(dupType, "string")
						|| (StringUtil.isEqual(dupType, type));

				// Conflicting types for the same field fall back to a string column
				if (!combinableTypes) {
					ColumnDescriptor newDesc = context.newColumn();
					newDesc.setModified(true);
					newDesc.copyFrom(dupDesc);
					dedupedCd.set(((Integer) seenCols.get(key)).intValue(), newDesc);
					newDesc.setValue("DataTypeName", "string");
				}
			} else {
				seenCols.put(key, Integer.valueOf(dedupedCd.size()));
				dedupedCd.add(cd[i]);
			}
		}
		return renameDuplicateColumns((ColumnDescriptor[]) dedupedCd.toArray(new ColumnDescriptor[dedupedCd.size()]));
	}

	private ColumnDescriptor[] renameDuplicateColumns(ColumnDescriptor[] cd) throws PrefixedException {
		ColumnDescriptor[] renamedCd = new ColumnDescriptor[cd.length];
		Hashtable<String, Integer> seenCols = new Hashtable();
		for (int i = 0; i < cd.length; i++) {
			String originalColumnName = cd[i].getValue("ColumnName");
			String colName = originalColumnName.toLowerCase();
			if (seenCols.containsKey(colName)) {
				int postfix = ((Integer) seenCols.get(colName)).intValue();
				seenCols.put(colName, Integer.valueOf(postfix + 1));

				ColumnDescriptor newDesc = context.newColumn();
				newDesc.setModified(true);
				StringUtil.copyColumn(cd[i], newDesc, false);
				newDesc.setValue("ColumnName", originalColumnName + "_" + postfix);
				renamedCd[i] = newDesc;
			} else {
				seenCols.put(colName, Integer.valueOf(1));
				renamedCd[i] = cd[i];
			}
		}
		return renamedCd;
	}

	private void addFlatColumns(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String bucket = sCache.getCollection(this.tableName);
		String flavor = sCache.getFlavor(this.tableName);
		String childDataset = sCache.getChildPath(this.tableName);

		String idColumn = getIdColumnName(periodsSeparator);
		String expireColumn = getExpirationColumnName(periodsSeparator);

		if (!childDataset.equals("")) {
			addColumnsFromQuery(tInfo, sCache);
			return;
		}
		String flavorExpr = CouchbaseRestClient.toFlavorExpression(flavor);

		options.setOption("bucket", dataverse);
		options.setOption("scope", dataset);
		options.setOption("collection", bucket);

		options.setOption("mode", "schema");
		if (StringUtil.isNullOrEmpty(flavor)) {
			options.setOption("allflavors", "true");
		}
		TransactionManager.applyDefaults(options);
		InferResultParser rc = new InferResultParser();

		ColumnDescriptor[] columns;
		try {
			columns = context.fetchColumns(rc, options);
		} catch (PrefixedException pe) {
			String errMsg = StringUtil.getMessage(pe);
			if ((StringUtil.contains(errMsg, "One or more documents were excluded", true))
					|| (StringUtil.contains(errMsg, "User does not have credentials to", true))) {
				throw ErrorWrapper.wrap((Throwable) pe).setLoggable(false);
			}
			throw pe;
		}

		StringUtil.applySpecialColumns(columns, new SpecialColumnNames(idColumn, null, expireColumn));
		ColumnDescriptor[] deduped;
		if (StringUtil.isNullOrEmpty(flavor)) {
			deduped = dedupeColumns(columns);
		} else {
			deduped = filterByFlavor(columns, flavorExpr);
		}

		context.setColumnValue("TableName", tableName);
		context.setColumnValue("ColumnName", idColumn);
		context.setColumnValue("DataTypeName", "string");
		context.setColumnValue("IsKey", "true");
		context.setColumnValue("ColumnSize", "255");
		context.setColumnValue("other:IsKey", "true");
		addStandardProperties();
		addNonPkProperties(true, true, false);
		context.commitColumn();

		if (exposeTtl) {
			context.setColumnValue("TableName", tableName);
			context.setColumnValue("ColumnName", expireColumn);
			context.setColumnValue("DataTypeName", "integer");
			context.setColumnValue("other:IsTTL", "true");
			addStandardProperties();
			addNonPkProperties(false, true, true);
			context.commitColumn();
		}

		for (ColumnDescriptor col : deduped) {
			context.setColumnValue("TableName", tableName);
			context.setColumnValue("ColumnName",
					truncateName(col.getValue("ColumnName"), this.configuredMaxColumnNameSize));
			context.setColumnValue("DataTypeName", col.getValue("DataTypeName"));
			context.setColumnValue("IsKey", "false");
			context.setColumnValue("other:IsKey", "false");
			context.setColumnValue("other:Field", col.getValue("other:Field"));
			context.setColumnValue("other:PathSpec", col.getValue("other:PathSpec"));
			addStandardProperties();
			addNonPkProperties(false, true, true);

			context.commitColumn();
		}
	}

	private void addColumnsFromQuery(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String bucket = sCache.getCollection(this.tableName);
		String flavor = sCache.getFlavor(this.tableName);
		String childDataset = sCache.getChildPath(this.tableName);

		String idColumn = getIdColumnName(periodsSeparator);
		String parentColumn = getParentColumnName(periodsSeparator);

		String expireColumn = getExpirationColumnName(periodsSeparator);

		boolean isExternal = StringUtil.parseBoolean(tInfo.getProperty("other:IsExternal"), false);
		boolean childTable = !StringUtil.isNullOrEmpty(childDataset);

		String collection = sCache.getQueryAlias(this.tableName);

		StringBuilder query = new StringBuilder();

		query.append("SELECT ");
		if (!isExternal) {
			query.append("META(");
			query.append(quoteIdentifier(collection));
			query.append(").id AS ");
			query.append(quoteAlias(idColumn));
			query.append(", ");
		}
		if ((!isExternal) && (this.exposeTtl)) {
			query.append("META(");
			query.append(quoteIdentifier(collection));
			query.append(").expiration AS ");
			query.append(quoteAlias(expireColumn));
			query.append(", ");
		}
		if (!childTable) {
			query.append(quoteIdentifier(collection));
			query.append(".* FROM ");
			query.append(quoteIdentifier(dataverse));
			if (!StringUtil.isNullOrEmpty(dataset)) {
				query.append(".").append(quoteIdentifier(dataset));
			}
			if (!StringUtil.isNullOrEmpty(bucket)) {
				query.append(".").append(quoteIdentifier(bucket));
			}
		} else {
			String[] childPathNodes = sCache.getChildPathNodes(this.tableName);
			boolean collectionIsPrimitive = sCache.isPrimitiveCollection(this.tableName);
			query.append(quoteIdentifier(childDataset));
			if (collectionIsPrimitive) {
				query.append(" AS `value`");
			} else {
				query.append(".*");
			}
			if (this.newChildJoinsMode) {
				query.append(", 'x' AS `").append(parentColumn).append("` ");
			}
			query.append(" FROM ");
			query.append(quoteIdentifier(dataverse));
			if (!StringUtil.isNullOrEmpty(dataset)) {
				query.append(".").append(quoteIdentifier(dataset));
			}
			if (!StringUtil.isNullOrEmpty(bucket)) {
				query.append(".").append(quoteIdentifier(bucket));
			}
			String unnest = PathSqlUtil.buildUnnestClause(childPathNodes,
					quoteIdentifier(StringUtil.isNullOrEmpty(bucket) ? dataverse : bucket));
			query.append(unnest);

			query.append(" AS ");
			query.append(quoteIdentifier(childDataset));
		}
		if (!StringUtil.isNullOrEmpty(flavor)) {
			query.append(" WHERE ");
			query.append(quoteIdentifier(collection)).append(".");
			query.append(flavor);
		}
		String scanDepth = this.options.getOption("RowScanDepth");
		if (Integer.parseInt(scanDepth) > 0) {
			query.append(" LIMIT ").append(scanDepth);
		}
		this.options.setOption("mode", "schema,pathspecs");
		this.options.setOption("query", query.toString());

		this.options.setOption("typedetection", this.typeDetectionEnabled ? "true" : "false");
		TransactionManager.applyDefaults(this.options);
		ResultStreamHandler rc = new ResultStreamHandler();

		ColumnDescriptor[] columns = context.fetchColumns(rc, this.options);
		StringUtil.applySpecialColumns(columns, new SpecialColumnNames(idColumn, parentColumn, expireColumn));
		ColumnDescriptor[] deduped = renameDuplicateColumns(columns);

		for (ColumnDescriptor col : deduped) {
			String columnName = col.getValue("ColumnName");

			boolean columnIsKey = (!isExternal) && (columnName.equalsIgnoreCase(idColumn));
			boolean columnIsParentRef = (!isExternal) && (columnName.equalsIgnoreCase(parentColumn))
					&& (this.newChildJoinsMode);
			boolean columnIsTtl = (columnName.equalsIgnoreCase(expireColumn)) && (this.exposeTtl);

			this.context.setColumnValue("TableName", this.tableName);
			this.context.setColumnValue("ColumnName",
					truncateName(columnName, this.configuredMaxColumnNameSize));
			if (columnIsKey || columnIsParentRef) {
				this.context.setColumnValue("ColumnSize", "255");
				this.context.setColumnValue("DataTypeName", "string");
			} else if (columnIsTtl) {
				this.context.setColumnValue("DataTypeName", "long");

			} else {
				this.context.setColumnValue("DataTypeName", col.getValue("DataTypeName"));
			}
			if (columnIsKey) {
				if (!childTable) {
					this.context.setColumnValue("IsKey", StringUtil.booleanToString(columnIsKey));
				} else if (this.newChildJoinsMode) {
					this.context.setColumnValue("IsKey", "true");
				} else {
					String parentTableName = sCache.getRootTableName(this.tableName);
					this.context.setColumnValue("IsKey", "false");
					this.context.setColumnValue("References",
							"[" + parentTableName + "]" + ".[" + idColumn + "]");
				}
			} else {
				this.context.setColumnValue("IsKey", "false");
			}
			if (columnIsParentRef) {
				String parentTable = sCache.getParentTableName(this.tableName);
				this.context.setColumnValue("other:IsParentRef", "true");
				this.context.setColumnValue("References", "[" + parentTable + "]" + ".[" + idColumn + "]");
				this.context.setColumnValue("IsReadOnly", "true");
			}
			if (columnIsTtl) {
				this.context.setColumnValue("other:IsTTL", "true");
				if (childTable) {
					this.context.setColumnValue("IsReadOnly", "true");
				}
			}
			this.context.setColumnValue("other:IsKey", StringUtil.booleanToString(columnIsKey));
			this.context.setColumnValue("other:Field", col.getValue("other:Field"));
			this.context.setColumnValue("other:PathSpec", col.getValue("other:PathSpec"));
			addStandardProperties();
			if (columnIsKey) {
				addNonPkProperties(true, true, false);
			} else if ((columnIsParentRef) || ((columnIsTtl) && (childTable))) {
				addNonPkProperties(false, false, false);
			} else {
				addNonPkProperties(false, true, true);
			}

			this.context.commitColumn();
		}
		if (columns.length == 0) {
			boolean rowExists = false;

			if (!isExternal) {
				rowExists = true;
				this.context.setColumnValue("TableName", this.tableName);
				this.context.setColumnValue("ColumnName", idColumn.toLowerCase());
				this.context.setColumnValue("DataTypeName", "string");

				if (!childTable) {
					this.context.setColumnValue("IsKey", "true");
				} else if (this.newChildJoinsMode) {
					this.context.setColumnValue("IsKey", "true");
				} else {
					String parentTableName = sCache.getRootTableName(this.tableName);
					this.context.setColumnValue("IsKey", "false");
					this.context.setColumnValue("References", "[" + parentTableName + "]" + ".["
							+ getIdColumnName(this.periodsSeparator) + "]");
				}
				this.context.setColumnValue("other:IsKey", "true");
				this.context.setColumnValue("other:Field", getIdColumnName(this.periodsSeparator));
				this.context.setColumnValue("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(true, true, false);

				this.context.commitColumn();
			}

			if ((this.newChildJoinsMode) && (childTable)) {
				rowExists = true;

				this.context.setColumnValue("TableName", this.tableName);
				this.context.setColumnValue("ColumnName", parentColumn.toLowerCase());
				this.context.setColumnValue("DataTypeName", "string");

				this.context.setColumnValue("other:IsParentRef", "true");
				this.context.setColumnValue("IsReadOnly", "true");
				String parentTable = sCache.getParentTableName(this.tableName);
				this.context.setColumnValue("References", "[" + parentTable + "]" + ".[" + getIdColumnName(this.periodsSeparator) + "]");
				this.context.setColumnValue("other:Field", parentColumn);
				this.context.setColumnValue("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(false, false, false);

				this.context.commitColumn();
			}
			if ((!isExternal) && (this.exposeTtl)) {
				rowExists = true;

				this.context.setColumnValue("TableName", this.tableName);
				this.context.setColumnValue("ColumnName", expireColumn.toLowerCase());
				this.context.setColumnValue("DataTypeName", "string");
				this.context.setColumnValue("other:IsTTL", "true");

				if (childTable) {
					this.context.setColumnValue("IsReadOnly", "true");
				}
				this.context.setColumnValue("other:Field", getExpirationColumnName(this.periodsSeparator));
				this.context.setColumnValue("other:PathSpec", "");
				addStandardProperties();
				if (childTable) {
					addNonPkProperties(false, false, false);
				} else {
					addNonPkProperties(false, true, true);
				}

				this.context.commitColumn();
			}
			if (!rowExists) {
				this.context.setColumnValue("TableName", this.tableName);
				this.context.setColumnValue("ColumnName", "dummy");
				this.context.setColumnValue("DataTypeName", "string");
				this.context.setColumnValue("IsReadOnly", "true");
				this.context.setColumnValue("other:Field", "dummy");
				this.context.setColumnValue("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(false, false, false);

				this.context.commitColumn();
			}
		}
	}

	private void addViewColumns(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String datatype = tInfo.getProperty("other:ViewDataType");
		String[] defRow = sCache.getDataverseNames();

		String query;
		if (StringUtil.isNullOrEmpty(dataset)) {
			query = joinDataverseNames(new String[]{ dataverse });
		} else {
			query = joinDataverseNames(new String[]{ dataverse, dataset });
		}

		query = StringUtil.format(
				"SELECT Field.FieldName AS Column, Field.FieldType AS `Type`, (Field.IsMissable OR Field.IsNullable) AS Nullable, ds_pk.PK AS PK, ds_fk.FK AS FK, ds_fk.FKDataverse, ds_fk.FKDataset, ds_fk.FKId\n"
						+ "FROM Metadata.Datatype dt\n" + "UNNEST dt.Derived.Record.Fields AS Field\n"
						+ "LEFT JOIN (\n" + "    SELECT PKList[0] AS PK\n" + "    FROM Metadata.`Dataset` ds\n"
						+ "    UNNEST ds.ViewDetails.PrimaryKey AS PKList\n" + "    WHERE ds.DatatypeName = {0}\n"
						+ "    AND ds.DataverseName = {1}\n" + ") AS ds_pk\n" + "ON Field.FieldName = ds_pk.PK\n"
						+ "LEFT JOIN (\n"
						+ "    SELECT FKList[0] AS FK, FKInfo.RefDataverseName AS FKDataverse, FKInfo.RefDatasetName AS FKDataset, ENCODE_JSON(FKInfo) AS FKId\n"
						+ "    FROM Metadata.`Dataset` ds\n" + "    UNNEST ds.ViewDetails.ForeignKeys AS FKInfo\n"
						+ "    UNNEST FKInfo.ForeignKey AS FKList\n" + "    WHERE ds.DatatypeName = {0}\n"
						+ "    AND ds.DataverseName = {1}\n" + ") AS ds_fk\n" + "ON Field.FieldName = ds_fk.FK\n"
						+ "WHERE dt.DatatypeName = {0}\n" + "AND dt.DataverseName = {1}",
				new String[]{ StringUtil.quoteLiteral(datatype, true), StringUtil.quoteLiteral(query,
						true)});

		this.options.setOption("mode", "data");
		this.options.setOption("query", query);
		TransactionManager.applyDefaults(this.options);

		ResultStreamHandler rc = new ResultStreamHandler();

		HashMap<String, ColumnDescriptor> cols = new HashMap<String, ColumnDescriptor>();
		ArrayList<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
		ColumnDescriptor[] rows = context.fetchColumns(rc, this.options);
		int rowCount = rows.length;
		for (int j = 0; j < rowCount; j++) {
			ColumnDescriptor row = rows[j];
			String colName = row.getValue("Column");
			String colType = row.getValue("Type");
			String nullable = row.getValue("Nullable");
			String isPK = row.getValue("PK");
			String isFK = row.getValue("FK");
			String fkID = row.getValue("FKId");
			String fkDataverse = row.getValue("FKDataverse");
			String fkDataset = row.getValue("FKDataset");
			ColumnDescriptor data;
			if (!cols.containsKey(colName)) {
				data = context.newColumn();
				data.setValue("TableName", this.tableName);
				data.setValue("ColumnName", colName);
				data.setValue("IsReadOnly", "true");
				data.setValue("IsNullable", nullable);
				data.setValue("DataTypeName", colType);
				data.setValue("other:Field", colName);
				data.setValue("other:PathSpec", "");
				if (!StringUtil.isNullOrEmpty(isPK)) {
					data.setValue("IsKey", "true");
					data.setValue("other:IsViewKey", "true");
					if (colType.equals("string")) {
						data.setValue("ColumnSize", "255");
					}
				}
				columns.add(data);
				cols.put(colName, data);
			} else {
				data = (ColumnDescriptor) cols.get(colName);
			}
			if (!StringUtil.isNullOrEmpty(isFK)) {
				String existFK = data.getValue("References");
				StringBuilder newFK = new StringBuilder();
				boolean sources = false;
				String[] fkDVNames = splitDataverseName(fkDataverse);
				// Only reference datasets that belong to the configured dataverse
				if (defRow == null) {
					sources = true;
				} else if ((fkDVNames.length == defRow.length) &&
						(((fkDVNames.length < 1) || (fkDVNames[0].equals(defRow[0])))) &&
						((fkDVNames.length < 2) || (fkDVNames[1].equals(defRow[1])))) {
					sources = true;
				}
				if (sources) {
					if (!StringUtil.isNullOrEmpty(existFK)) {
						newFK.append(existFK).append(",");
					}
					String sourceName;
					if (defRow == null) {
						sourceName = StringUtil.join(this.dataverseSeparator, fkDVNames) +
								this.dataverseSeparator +
								fkDataset;
					} else {
						sourceName = fkDataset;
					}
					String hashID = StringUtil.toHexString(StringUtil.digest("MD5", StringUtil.getBytes(fkID)));
					String constraintID = "FK_" + truncateName(this.tableName, 40) + "_" +
							truncateName(sourceName, 40) +
							"_" +
							truncateName(hashID, 40);

					newFK.append("`").append(constraintID).append("`").append("=").append("`").append(sourceName).append("`").append(".").append("`").append(isFK).append("`");

					data.setValue("References", newFK.toString());
				}
			}
		}
		ColumnDescriptor[] viewColumns = (ColumnDescriptor[]) columns.toArray(new ColumnDescriptor[0]);
		StringUtil.applySpecialColumns(viewColumns, new SpecialColumnNames(null, null, null));
		ColumnDescriptor[] fixedColumns = renameDuplicateColumns(viewColumns);
		for (ColumnDescriptor fixedColumn : fixedColumns) {
			StringUtil.copyColumn(fixedColumn, this.context.currentColumn(), false);

			addStandardProperties();
			addNonPkProperties(false, false, false);

			this.context.commitColumn();
		}
	}

	@Override
	public void init(ConfigSource source) throws PrefixedException {
		configure(source);

		this.baseCatalogName = ((ConnectionInfo) source.getObject("connection")).getCatalog();
		this.baseSchemaName = ((ConnectionInfo) source.getObject("connection")).getSchema();

		this.tableName = source.getString("tablename");
		String flavorSeparator = this.options.getOption("FlavorSeparator");
		String dataset = this.options.getOption("ChildSeparator");
		this.periodsSeparator = this.options.getOption("PeriodsSeparator");
		this.dataverseSeparator = this.options.getOption("DataverseSeparator");

		String[] dataverseNames = parseDataverseNames(this.options.getOption("Dataverse"));
		this.typeDetectionEnabled = (!StringUtil.isEqual(
				this.options.getOption("TypeDetectionScheme"), "none"));
		this.exposeTtl = StringUtil.parseBoolean(this.options.getOption("ExposeTTL"), false);
		this.configuredMaxColumnNameSize = StringUtil.parseInt(this.options.getOption("MaxColumnNameSize"), -1);
		this.newChildJoinsMode = StringUtil.parseBoolean(this.options.getOption("NewChildJoinsMode"), false);

		SchemaCache sCache = new SchemaCache(this.analyticsService, this.connection.getClient());
		sCache.setFlavorSeparator(flavorSeparator);
		sCache.setChildSeparator(dataset);
		sCache.setDataverseSeparator(this.dataverseSeparator);
		sCache.setHasDataverse(dataverseNames != null);
		sCache.setDataverseNames(dataverseNames);
		sCache.load(source, this.tableName);
		TableInfo tInfo;
		String parentCollection = sCache.getRootTableName(this.tableName);
		try {
			tInfo = ConfigParser.loadTableInfo(source, parentCollection, true);
		} catch (Exception e) {
			if ((!StringUtil.getMessage(e).contains("A table could not be found"))
					|| (StringUtil.isEqual(parentCollection, this.tableName))) {
				throw ErrorWrapper.wrapWithCategory(e, ErrorCategory.METADATA);
			}
			tInfo = ConfigParser.loadTableInfo(source, this.tableName, true);
		}
		this.isReadOnly = (StringUtil.isEqual("VIEW", tInfo.getTableType()) + "");
		if (!StringUtil.isNullOrEmpty(tInfo.getProperty("other:ViewDataType"))) {
			addViewColumns(tInfo, sCache);
		} else if (isSchemaChildTableFlag()) {
			addFlatColumns(tInfo, sCache);
		} else {
			try {
				addColumnsFromQuery(tInfo, sCache);
			} catch (Exception e) {}
		}
	}
}
