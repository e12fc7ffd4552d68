/*
 * Produces the column list for one table by filling the shared context row with property values
 * and committing it once per column. execute reads connection options into the instance fields,
 * resolves the table through a SchemaCache and its TableInfo, and then takes one of three paths. A
 * view data type leads to a metadata query for fields, primary keys and foreign keys; otherwise,
 * when isInferWithN1ql() is true, a schema-mode request is made whose columns are filtered by
 * flavor or merged by field; otherwise a sampling SELECT is built and its result columns are
 * described. Every path passes its columns through renameDuplicateColumns, and execute must set
 * the fields before any add method runs.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class CouchbaseTableMetadata extends BaseProcedure implements SchemaSource {
	private String tableName;
	private String periodsSeparator;
	private String dataverseSeparator;
	private boolean typeDetectionEnabled;
	private boolean exposeTtl;
	private boolean newChildJoinsMode;
	private String baseCatalogName;
	private String baseSchemaName;
	/**
	 * Holds -1 when StringUtil.toInt falls back to its default for MaxColumnNameSize; passed to
	 * truncateName for every inferred column name.
	 */
	private int configuredMaxColumnNameSize;
	/**
	 * Holds the string "true" or "false", derived in execute from whether the table type is VIEW,
	 * and compared case-insensitively by addNonPkProperties.
	 */
	private String isReadOnly;

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Must run on each column before commitColumn, because every path writes only the
	 * column-specific properties itself.
	 */
	private void addStandardProperties() throws PrefixedException {
		context.put("BaseCatalogName", baseCatalogName);
		context.put("BaseSchemaName", baseSchemaName);
		context.put("IsReadOnly", isReadOnly);
		context.put("IsStandardColumn", "false");
	}

	/**
	 * When the table is read-only, IsRequired, IsInsertable and IsUpdateable are left unset on the
	 * row rather than written as false.
	 */
	private void addNonPkProperties(boolean isRequired, boolean isInsertable, boolean isUpdateable)
			throws PrefixedException {
		if (!StringUtil.equalsIgnoreCase(isReadOnly, "true")) {
			context.put("IsRequired", StringUtil.booleanToString(isRequired));
			context.put("IsInsertable", StringUtil.booleanToString(isInsertable));
			context.put("IsUpdateable", StringUtil.booleanToString(isUpdateable));
		}
	}

	/**
	 * Keeps only the columns whose other:FlavorExpr exactly equals the expression built from the
	 * table's flavor, and keeps their order, then renames clashing names among the survivors.
	 */
	private ColumnDescriptor[] filterByFlavor(ColumnDescriptor[] cd, String flavorExpr) throws PrefixedException {
		ArrayList<ColumnDescriptor> filteredCd = new ArrayList<ColumnDescriptor>();
		for (int i = 0; i < cd.length; i++) {
			if (cd[i].getValue("other:FlavorExpr").equals(flavorExpr)) {
				filteredCd.add(cd[i]);
			}
		}
		return renameDuplicateColumns(filteredCd.toArray(new ColumnDescriptor[filteredCd.size()]));
	}

	/**
	 * Merges columns that share the key PathSpec + "|" + field, where Path stands in when Field is
	 * null or empty. The first occurrence keeps its position and later ones are dropped. For
	 * example, integer then double for key "a|price" become one string column, while string then
	 * integer stays string.
	 */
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
				ColumnDescriptor dupDesc = dedupedCd.get(seenCols.get(key).intValue());

				String dupType = dupDesc.getValue("DataTypeName");
				String type = cd[i].getValue("DataTypeName");
				boolean combinableTypes = StringUtil.equalsIgnoreCase(dupType, "string")
						|| (StringUtil.equalsIgnoreCase(dupType, type));

				// Conflicting types for the same field fall back to a string column
				if (!combinableTypes) {
					// The replacement descriptor comes from context.getCurrentRow(), receives
					// dupDesc's values and goes back into the earlier slot. A third duplicate is
					// then compared against this string-typed entry, so it always combines.
					ColumnDescriptor newDesc = context.getCurrentRow();
					newDesc.setModified(true);
					newDesc.copyFrom(dupDesc);
					dedupedCd.set(seenCols.get(key).intValue(), newDesc);
					newDesc.set("DataTypeName", "string");
				}
			} else {
				seenCols.put(key, Integer.valueOf(dedupedCd.size()));
				dedupedCd.add(cd[i]);
			}
		}
		return renameDuplicateColumns(dedupedCd.toArray(new ColumnDescriptor[dedupedCd.size()]));
	}

	/**
	 * Compares names case-insensitively and keeps the order and length of the array. The first
	 * holder of a name keeps it, and each later one gets the original spelling plus a counter. For
	 * example, Name, name, NAME become Name, name_1, NAME_2.
	 */
	private ColumnDescriptor[] renameDuplicateColumns(ColumnDescriptor[] cd) throws PrefixedException {
		ColumnDescriptor[] renamedCd = new ColumnDescriptor[cd.length];
		Hashtable<String, Integer> seenCols = new Hashtable();
		for (int i = 0; i < cd.length; i++) {
			String originalColumnName = cd[i].getValue("ColumnName");
			String colName = originalColumnName.toLowerCase();
			if (seenCols.containsKey(colName)) {
				int postfix = seenCols.get(colName).intValue();
				seenCols.put(colName, Integer.valueOf(postfix + 1));

				ColumnDescriptor newDesc = context.getCurrentRow();
				newDesc.setModified(true);
				newDesc.setOverwrite(false); newDesc.copyFrom(cd[i]);
				newDesc.set("ColumnName", originalColumnName + "_" + postfix);
				renamedCd[i] = newDesc;
			} else {
				seenCols.put(colName, Integer.valueOf(1));
				renamedCd[i] = cd[i];
			}
		}
		return renamedCd;
	}

	/**
	 * Child tables are handed straight to addColumnsFromQuery; all other tables ask for an
	 * inferred schema of the bucket, scope and collection.
	 */
	private void addFlatColumns(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String tableCollection = sCache.getCollection(this.tableName);
		String flavor = sCache.getFlavor(this.tableName);
		String tableChildPath = sCache.getChildPath(this.tableName);

		String idColumn = documentIdField(periodsSeparator);
		String expireColumn = documentExpirationField(periodsSeparator);

		if (!tableChildPath.equals("")) {
			addColumnsFromQuery(tInfo, sCache);
			return;
		}
		String flavorExpr = CouchbaseRestClient.toFlavorExpression(flavor);

		options.set("bucket", dataverse);
		options.set("scope", dataset);
		options.set("collection", tableCollection);

		options.set("mode", "schema");
		// With no flavor, columns from every flavor are requested; these are merged by
		// dedupeColumns further down.
		if (StringUtil.isNullOrEmpty(flavor)) {
			options.set("allflavors", "true");
		}
		TransactionManager.applyDefaults(options);
		InferResultParser rc = new InferResultParser();

		ColumnDescriptor[] columns;
		try {
			columns = context.execute(rc, options);
		} catch (PrefixedException pe) {
			String errMsg = StringUtil.getMessage(pe);
			if ((StringUtil.contains(errMsg, "One or more documents were excluded", true))
					|| (StringUtil.contains(errMsg, "User does not have credentials to", true))) {
				throw ErrorWrapper.create(pe).setLoggable(false);
			}
			throw pe;
		}

		SpecialColumnNames.apply(columns, new SpecialColumnNames(idColumn, null, expireColumn));
		ColumnDescriptor[] deduped;
		// A flavored table keeps only its own flavor's columns, while an unflavored one merges
		// same-field columns across flavors.
		if (StringUtil.isNullOrEmpty(flavor)) {
			deduped = dedupeColumns(columns);
		} else {
			deduped = filterByFlavor(columns, flavorExpr);
		}

		// The document id column is committed first as a string key of size 255. It is required
		// and insertable but not updateable.
		context.put("TableName", tableName);
		context.put("ColumnName", idColumn);
		context.put("DataTypeName", "string");
		context.put("IsKey", "true");
		context.put("ColumnSize", "255");
		context.put("other:IsKey", "true");
		addStandardProperties();
		addNonPkProperties(true, true, false);
		context.commitColumn();

		// The TTL column is typed integer on this path and is only emitted when ExposeTTL is set.
		if (exposeTtl) {
			context.put("TableName", tableName);
			context.put("ColumnName", expireColumn);
			context.put("DataTypeName", "integer");
			context.put("other:IsTTL", "true");
			addStandardProperties();
			addNonPkProperties(false, true, true);
			context.commitColumn();
		}

		// Every inferred column is a non-key column that can be inserted and updated, with its
		// name cut to the configured maximum.
		for (ColumnDescriptor col : deduped) {
			context.put("TableName", tableName);
			context.put("ColumnName",
					truncateName(col.getValue("ColumnName"), this.configuredMaxColumnNameSize));
			context.put("DataTypeName", col.getValue("DataTypeName"));
			context.put("IsKey", "false");
			context.put("other:IsKey", "false");
			context.put("other:Field", col.getValue("other:Field"));
			context.put("other:PathSpec", col.getValue("other:PathSpec"));
			addStandardProperties();
			addNonPkProperties(false, true, true);

			context.commitColumn();
		}
	}

	/**
	 * Builds a sampling SELECT, runs it in schema,pathspecs mode and describes each result column.
	 * For example, a plain table with RowScanDepth 100 gives SELECT META(alias).id AS id, alias.*
	 * FROM bucket.scope.collection LIMIT 100, with each name passed through quoteIdentifier.
	 */
	private void addColumnsFromQuery(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String tableCollection = sCache.getCollection(this.tableName);
		String flavor = sCache.getFlavor(this.tableName);
		String tableChildPath = sCache.getChildPath(this.tableName);

		String idColumn = documentIdField(periodsSeparator);
		String parentColumn = documentParentField(periodsSeparator);

		String expireColumn = documentExpirationField(periodsSeparator);

		// External tables select no META values, so none of their columns becomes the key or a
		// parent reference.
		boolean isExternal = StringUtil.toBoolean(tInfo.getProperty("other:IsExternal"), false);
		boolean childTable = !StringUtil.isNullOrEmpty(tableChildPath);

		String keyspaceAlias = sCache.getDisplayName(this.tableName);

		StringBuilder query = new StringBuilder();

		query.append("SELECT ");
		if (!isExternal) {
			query.append("META(");
			query.append(quoteIdentifier(keyspaceAlias));
			query.append(").id AS ");
			query.append(quoteIdentifier(idColumn));
			query.append(", ");
		}
		if ((!isExternal) && (this.exposeTtl)) {
			query.append("META(");
			query.append(quoteIdentifier(keyspaceAlias));
			query.append(").expiration AS ");
			query.append(quoteIdentifier(expireColumn));
			query.append(", ");
		}
		if (!childTable) {
			query.append(quoteIdentifier(keyspaceAlias));
			query.append(".* FROM ");
			query.append(quoteIdentifier(dataverse));
			if (!StringUtil.isNullOrEmpty(dataset)) {
				query.append(".").append(quoteIdentifier(dataset));
			}
			if (!StringUtil.isNullOrEmpty(tableCollection)) {
				query.append(".").append(quoteIdentifier(tableCollection));
			}
		} else {
			// A child table selects its child path, unnested from the keyspace and aliased to the
			// child path. It reads as a single `value` column when isNested is true and as its
			// fields otherwise.
			String[] childPathNodes = sCache.getColumnPaths(this.tableName);
			boolean collectionIsPrimitive = sCache.isNested(this.tableName);
			query.append(quoteIdentifier(tableChildPath));
			if (collectionIsPrimitive) {
				query.append(" AS `value`");
			} else {
				query.append(".*");
			}
			// The constant 'x' makes the parent reference column appear in the inferred schema;
			// its name is wrapped in backticks directly instead of going through quoteIdentifier.
			if (this.newChildJoinsMode) {
				query.append(", 'x' AS `").append(parentColumn).append("` ");
			}
			query.append(" FROM ");
			query.append(quoteIdentifier(dataverse));
			if (!StringUtil.isNullOrEmpty(dataset)) {
				query.append(".").append(quoteIdentifier(dataset));
			}
			if (!StringUtil.isNullOrEmpty(tableCollection)) {
				query.append(".").append(quoteIdentifier(tableCollection));
			}
			String unnest = PathSqlUtil.buildUnnestClause(childPathNodes,
					quoteIdentifier(StringUtil.isNullOrEmpty(tableCollection) ? dataverse : tableCollection));
			query.append(unnest);

			query.append(" AS ");
			query.append(quoteIdentifier(tableChildPath));
		}
		// The flavor text is appended as the condition after the alias and a dot.
		if (!StringUtil.isNullOrEmpty(flavor)) {
			query.append(" WHERE ");
			query.append(quoteIdentifier(keyspaceAlias)).append(".");
			query.append(flavor);
		}
		// A depth of 0 or less samples without LIMIT; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		String scanDepth = this.options.getValue("RowScanDepth");
		if (Integer.parseInt(scanDepth) > 0) {
			query.append(" LIMIT ").append(scanDepth);
		}
		this.options.set("mode", "schema,pathspecs");
		this.options.set("query", query.toString());

		this.options.set("typedetection", this.typeDetectionEnabled ? "true" : "false");
		TransactionManager.applyDefaults(this.options);
		ResultStreamHandler rc = new ResultStreamHandler();

		ColumnDescriptor[] columns = context.execute(rc, this.options);
		SpecialColumnNames.apply(columns, new SpecialColumnNames(idColumn, parentColumn, expireColumn));
		// Unlike addFlatColumns, these columns are only renamed and are not merged by field.
		ColumnDescriptor[] deduped = renameDuplicateColumns(columns);

		for (ColumnDescriptor col : deduped) {
			String columnName = col.getValue("ColumnName");

			// Special columns are recognised by a case-insensitive match with the configured
			// names. A parent reference also needs NewChildJoinsMode, and a TTL column needs
			// ExposeTTL.
			boolean columnIsKey = (!isExternal) && (columnName.equalsIgnoreCase(idColumn));
			boolean columnIsParentRef = (!isExternal) && (columnName.equalsIgnoreCase(parentColumn))
					&& (this.newChildJoinsMode);
			boolean columnIsTtl = (columnName.equalsIgnoreCase(expireColumn)) && (this.exposeTtl);

			this.context.put("TableName", this.tableName);
			this.context.put("ColumnName",
					truncateName(columnName, this.configuredMaxColumnNameSize));
			if (columnIsKey || columnIsParentRef) {
				this.context.put("ColumnSize", "255");
				this.context.put("DataTypeName", "string");
			} else if (columnIsTtl) {
				this.context.put("DataTypeName", "long");

			} else {
				this.context.put("DataTypeName", col.getValue("DataTypeName"));
			}
			// In a top-level table the id is the key. In a child table it is the key only under
			// NewChildJoinsMode; otherwise it is a non-key reference of the form [full table
			// name].[id].
			if (columnIsKey) {
				if (!childTable) {
					this.context.put("IsKey", StringUtil.booleanToString(columnIsKey));
				} else if (this.newChildJoinsMode) {
					this.context.put("IsKey", "true");
				} else {
					String parentTableName = sCache.getFullName(this.tableName);
					this.context.put("IsKey", "false");
					this.context.put("References",
							"[" + parentTableName + "]" + ".[" + idColumn + "]");
				}
			} else {
				this.context.put("IsKey", "false");
			}
			// The parent reference points at the parent table's id column and is read-only.
			if (columnIsParentRef) {
				String parentTable = sCache.getParentName(this.tableName);
				this.context.put("other:IsParentRef", "true");
				this.context.put("References", "[" + parentTable + "]" + ".[" + idColumn + "]");
				this.context.put("IsReadOnly", "true");
			}
			if (columnIsTtl) {
				this.context.put("other:IsTTL", "true");
				if (childTable) {
					this.context.put("IsReadOnly", "true");
				}
			}
			this.context.put("other:IsKey", StringUtil.booleanToString(columnIsKey));
			this.context.put("other:Field", col.getValue("other:Field"));
			this.context.put("other:PathSpec", col.getValue("other:PathSpec"));
			addStandardProperties();
			// The key is required and insertable but not updateable. Parent references and
			// child-table TTL columns get all three flags false, and every other column can be
			// inserted and updated.
			if (columnIsKey) {
				addNonPkProperties(true, true, false);
			} else if ((columnIsParentRef) || ((columnIsTtl) && (childTable))) {
				addNonPkProperties(false, false, false);
			} else {
				addNonPkProperties(false, true, true);
			}

			this.context.commitColumn();
		}
		// When sampling yields no columns, the id, parent reference and TTL columns are
		// synthesised under the same rules. If none of them applies, a read-only string column
		// named dummy is committed, so that at least one column is always committed.
		if (columns.length == 0) {
			boolean rowExists = false;

			if (!isExternal) {
				rowExists = true;
				this.context.put("TableName", this.tableName);
				// Names are lowercased here, whereas the non-empty branch keeps the names as the
				// result returned them.
				this.context.put("ColumnName", idColumn.toLowerCase());
				this.context.put("DataTypeName", "string");

				if (!childTable) {
					this.context.put("IsKey", "true");
				} else if (this.newChildJoinsMode) {
					this.context.put("IsKey", "true");
				} else {
					String parentTableName = sCache.getFullName(this.tableName);
					this.context.put("IsKey", "false");
					this.context.put("References", "[" + parentTableName + "]" + ".["
							+ documentIdField(this.periodsSeparator) + "]");
				}
				this.context.put("other:IsKey", "true");
				this.context.put("other:Field", documentIdField(this.periodsSeparator));
				this.context.put("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(true, true, false);

				this.context.commitColumn();
			}

			if ((this.newChildJoinsMode) && (childTable)) {
				rowExists = true;

				this.context.put("TableName", this.tableName);
				this.context.put("ColumnName", parentColumn.toLowerCase());
				this.context.put("DataTypeName", "string");

				this.context.put("other:IsParentRef", "true");
				this.context.put("IsReadOnly", "true");
				String parentTable = sCache.getParentName(this.tableName);
				this.context.put("References", "[" + parentTable + "]" + ".[" + documentIdField(this.periodsSeparator) + "]");
				this.context.put("other:Field", parentColumn);
				this.context.put("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(false, false, false);

				this.context.commitColumn();
			}
			if ((!isExternal) && (this.exposeTtl)) {
				rowExists = true;

				this.context.put("TableName", this.tableName);
				this.context.put("ColumnName", expireColumn.toLowerCase());
				this.context.put("DataTypeName", "long");
				this.context.put("other:IsTTL", "true");

				if (childTable) {
					this.context.put("IsReadOnly", "true");
				}
				this.context.put("other:Field", documentExpirationField(this.periodsSeparator));
				this.context.put("other:PathSpec", "");
				addStandardProperties();
				if (childTable) {
					addNonPkProperties(false, false, false);
				} else {
					addNonPkProperties(false, true, true);
				}

				this.context.commitColumn();
			}
			if (!rowExists) {
				this.context.put("TableName", this.tableName);
				this.context.put("ColumnName", "dummy");
				this.context.put("DataTypeName", "string");
				this.context.put("IsReadOnly", "true");
				this.context.put("other:Field", "dummy");
				this.context.put("other:PathSpec", "");
				addStandardProperties();
				addNonPkProperties(false, false, false);

				this.context.commitColumn();
			}
		}
	}

	/**
	 * Reads the view's fields from Metadata.Datatype and left-joins its primary and foreign keys
	 * from Metadata.Dataset. {0} is the quoted datatype name and {1} the quoted, joined dataverse
	 * name. A field with several foreign keys comes back as several rows.
	 */
	private void addViewColumns(TableInfo tInfo, SchemaCache sCache) throws PrefixedException {
		String dataverse = sCache.getBucket(this.tableName);
		String dataset = sCache.getScope(this.tableName);
		String datatype = tInfo.getProperty("other:ViewDataType");
		String[] defaultDataverse = sCache.getDefaultNames();

		String query;
		if (StringUtil.isNullOrEmpty(dataset)) {
			// Here query holds only the joined dataverse name, with the scope added when present;
			// it is replaced by the full statement just below.
			query = joinDataverseNames(new String[]{ dataverse });
		} else {
			query = joinDataverseNames(new String[]{ dataverse, dataset });
		}

		query = Messages.format(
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

		this.options.set("mode", "data");
		this.options.set("query", query);
		TransactionManager.applyDefaults(this.options);

		ResultStreamHandler rc = new ResultStreamHandler();

		HashMap<String, ColumnDescriptor> cols = new HashMap<String, ColumnDescriptor>();
		ArrayList<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
		ColumnDescriptor[] rows = context.execute(rc, this.options);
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
			// The first row for a column creates its descriptor; later rows for the same column
			// only add foreign-key references to it.
			if (!cols.containsKey(colName)) {
				data = context.getCurrentRow();
				data.set("TableName", this.tableName);
				data.set("ColumnName", colName);
				data.set("IsReadOnly", "true");
				data.set("IsNullable", nullable);
				data.set("DataTypeName", colType);
				data.set("other:Field", colName);
				data.set("other:PathSpec", "");
				// Any non-empty PK value marks the column as a key, and a string key gets a size
				// of 255.
				if (!StringUtil.isNullOrEmpty(isPK)) {
					data.set("IsKey", "true");
					data.set("other:IsViewKey", "true");
					if (colType.equals("string")) {
						data.set("ColumnSize", "255");
					}
				}
				columns.add(data);
				cols.put(colName, data);
			} else {
				data = cols.get(colName);
			}
			if (!StringUtil.isNullOrEmpty(isFK)) {
				String existFK = data.getValue("References");
				StringBuilder newFK = new StringBuilder();
				boolean sources = false;
				String[] fkDVNames = splitDataverseName(fkDataverse);
				// Only reference datasets that belong to the configured dataverse
				if (defaultDataverse == null) {
					sources = true;
				} else if ((fkDVNames.length == defaultDataverse.length) &&
						(((fkDVNames.length < 1) || (fkDVNames[0].equals(defaultDataverse[0])))) &&
						((fkDVNames.length < 2) || (fkDVNames[1].equals(defaultDataverse[1])))) {
					sources = true;
				}
				if (sources) {
					if (!StringUtil.isNullOrEmpty(existFK)) {
						newFK.append(existFK).append(",");
					}
					String sourceName;
					// Without defaults the source name is the dataverse parts joined with the
					// separator, then the separator and the dataset; with defaults it is the
					// dataset alone.
					if (defaultDataverse == null) {
						sourceName = StringUtil.join(this.dataverseSeparator, fkDVNames) +
								this.dataverseSeparator +
								fkDataset;
					} else {
						sourceName = fkDataset;
					}
					// The constraint id is FK_ followed by the table name, source name and MD5 hex
					// of the foreign-key JSON, each cut to 40 characters. Because of the hash,
					// distinct foreign-key definitions get distinct ids.
					String hashID = StringUtil.toHexString(StringUtil.digest("MD5", StringUtil.getBytes(fkID)));
					String constraintID = "FK_" + truncateName(this.tableName, 40) + "_" +
							truncateName(sourceName, 40) +
							"_" +
							truncateName(hashID, 40);

					// Each entry has the form `id`=`source`.`column`, and a new entry is appended
					// after a comma to any existing References.
					newFK.append("`").append(constraintID).append("`").append("=").append("`").append(sourceName).append("`").append(".").append("`").append(isFK).append("`");

					data.set("References", newFK.toString());
				}
			}
		}
		ColumnDescriptor[] viewColumns = columns.toArray(new ColumnDescriptor[0]);
		// View columns get no id, parent or TTL names. They are renamed, copied into the current
		// row and committed with all three write flags false.
		SpecialColumnNames.apply(viewColumns, new SpecialColumnNames(null, null, null));
		ColumnDescriptor[] fixedColumns = renameDuplicateColumns(viewColumns);
		for (ColumnDescriptor fixedColumn : fixedColumns) {
			ColumnDescriptor row = this.context.getCurrentRow(); row.setOverwrite(false); row.copyFrom(fixedColumn);

			addStandardProperties();
			addNonPkProperties(false, false, false);

			this.context.commitColumn();
		}
	}

	@Override
	public void execute(RequestContext source) throws PrefixedException {
		// configure must run first because every later step reads this.options.
		configure(source);

		this.baseCatalogName = ((ConnectionInfo) source.getObject("connection")).getCatalog();
		this.baseSchemaName = ((ConnectionInfo) source.getObject("connection")).getSchema();

		this.tableName = source.getValue("tablename");
		String flavorSeparator = this.options.getValue("FlavorSeparator");
		String dataset = this.options.getValue("ChildSeparator");
		this.periodsSeparator = this.options.getValue("PeriodsSeparator");
		this.dataverseSeparator = this.options.getValue("DataverseSeparator");

		// A non-null Dataverse list makes collections act as tables and supplies the default names
		// that addViewColumns matches foreign keys against.
		String[] dataverseNames = parseDataverse(this.options.getValue("Dataverse"));
		this.typeDetectionEnabled = (!StringUtil.equalsIgnoreCase(
				this.options.getValue("TypeDetectionScheme"), "none"));
		this.exposeTtl = StringUtil.toBoolean(this.options.getValue("ExposeTTL"), false);
		this.configuredMaxColumnNameSize = StringUtil.toInt(this.options.getValue("MaxColumnNameSize"), -1);
		this.newChildJoinsMode = StringUtil.toBoolean(this.options.getValue("NewChildJoinsMode"), false);

		SchemaCache sCache = new SchemaCache(this.analyticsService, this.connection.getLogger());
		sCache.setFlavorSeparator(flavorSeparator);
		sCache.setChildSeparator(dataset);
		sCache.setDataverseSeparator(this.dataverseSeparator);
		sCache.setCollectionAsTable(dataverseNames != null);
		sCache.setDefaultNames(dataverseNames);
		// The table must be loaded into the cache before getFullName and the other lookups can
		// resolve it.
		sCache.loadTableFromConnection(source, this.tableName);
		TableInfo tInfo;
		String fullTableName = sCache.getFullName(this.tableName);
		// The full name is tried first. Only a not-found error, with a full name that differs from
		// the bare name, retries with the bare name; any other error is wrapped as METADATA.
		try {
			tInfo = ConfigParser.loadTableInfo(source, fullTableName, true);
		} catch (Exception e) {
			if ((!StringUtil.getMessage(e).contains("A table could not be found"))
					|| (StringUtil.equalsIgnoreCase(fullTableName, this.tableName))) {
				throw ErrorWrapper.wrap(e, ErrorCategory.METADATA);
			}
			tInfo = ConfigParser.loadTableInfo(source, this.tableName, true);
		}
		this.isReadOnly = (StringUtil.equalsIgnoreCase("VIEW", tInfo.getTableType()) + "");
		// A view data type takes priority over both inference paths.
		if (!StringUtil.isNullOrEmpty(tInfo.getProperty("other:ViewDataType"))) {
			addViewColumns(tInfo, sCache);
		} else if (isInferWithN1ql()) {
			addFlatColumns(tInfo, sCache);
		} else {
			try {
				// Only errors from this path are wrapped as METADATA; the other two paths pass
				// their errors through as thrown.
				addColumnsFromQuery(tInfo, sCache);
			} catch (Exception e) { throw ErrorWrapper.wrap(e, ErrorCategory.METADATA); }
		}
	}
}
