/*
 * Shared base for procedures: it loads connection options, checks the server version against the
 * requested features, builds status rows for insert and delete results, and manages a paging
 * cursor kept in a state store between requests. configure, or initialize, which skips the server
 * checks, must run first, since the other instance methods read context, options and connection.
 * restoreState writes the iteratorid option that openIterator and emitPage use as the cursor's
 * key. emitPage writes out the buffered rows and advances the page index. Static helpers build and
 * parse field names, dataverse paths and truncated names.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class BaseProcedure {
	protected RequestContext context;

	protected ColumnDescriptor options;

	protected RowCursor iterator;

	protected RowBuffer rowBuffer;

	protected ConnectionInfo connection;

	/**
	 * Comes from the ServerSupportsCollections option in initialize, and from the server's major
	 * version (7 or above) or its cached property in configure.
	 */
	protected boolean supportsCollections;

	protected boolean analyticsService;

	/**
	 * False only when UseTransactions is exactly Never; getTransaction then returns null.
	 */
	protected boolean transactionsEnabled;
	
	/**
	 * Setup with no server round trip. A PrefixedException stops it at the first failing lookup,
	 * and fields not yet assigned keep their earlier values.
	 */
	public void initialize(RequestContext ctx, ColumnDescriptor opts) {
		context = ctx;
		options = opts;

		try {
			connection = (ConnectionInfo)context.getObject("connection");
			analyticsService = StringUtil.equalsIgnoreCase(options.getValue("CouchbaseService"), "Analytics");
			transactionsEnabled = !options.getValue("UseTransactions").equals("Never");
			supportsCollections = StringUtil.toBoolean(options.getValue("ServerSupportsCollections"), false);
		} catch (PrefixedException ex) {
			// Keep the defaults if a lookup fails
		}
	}

	/**
	 * Full setup. It creates the connection, then learns pretty-output and collections support
	 * from cached connection properties or from a status query. It rejects option combinations the
	 * server version can't meet, and writes both results back into options.
	 */
	public void configure(RequestContext ctx) throws PrefixedException {
		context = ctx;
		options = context.getDescriptor();
				
		connection = ConnectionFactory.create(context, options);

		analyticsService = StringUtil.equalsIgnoreCase(options.getValue("CouchbaseService"), "Analytics");
		transactionsEnabled = !options.getValue("UseTransactions").equals("Never");
		
		String serverPretty = connection.getProperty("_serverSupportsPretty");
		String serverCollections = connection.getProperty("_serverSupportsCollections");
		// The pretty property acts as the cache marker: when it is already set, the status query
		// and every version check are skipped and the cached collections value is used.
		if (StringUtil.isNullOrEmpty(serverPretty)) {
			// Get server version
			ColumnDescriptor[] statusRows = ctx.execute(new ServerInfoRequest(), options);
			if (statusRows.length > 0) {
				String version = statusRows[0].getValue("implementationVersion");
				// parse version
				// ex: "4.5.0-1601" -> [4, 5, 0]
				String[] numbers = StringUtil.split(version, '.');
				if (numbers[2].contains("-")) {
					numbers[2] = numbers[2].substring(0, numbers[2].indexOf('-'));
				}
				// Each part is parsed with a default of 0, so a part that doesn't parse counts as
				// 0 in every comparison below.
				int major = StringUtil.toInt(numbers[0], 0);
				int minor = StringUtil.toInt(numbers[1], 0);
				int build = StringUtil.toInt(numbers[2], 0);
				// Example: 4.5 gives true, 4.4 gives false and 5.0 gives true; collections need
				// major 7 or above.
				boolean supportsPretty = major > 4 || (major == 4 && minor >= 5);
				boolean supportsCollectionsFlag = major >= 7;

				// if user requested to use INFER mode and < 4.5 throw an exception
				if (StringUtil.equalsIgnoreCase(options.getValue("TypeDetectionScheme"), "infer")
					&& (major < 4 || (major == 4 && minor < 5))) {
					throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
						.category(ErrorCategory.DATA_SOURCE)
						.code(327683)
						.message("Please use another TypeDetectionScheme, INFER is not available before Couchbase 4.5")
						.build());
				}
				boolean ttlEnabled = StringUtil.toBoolean(options.getValue("ExposeTTL"), false);
				boolean isN1ql = StringUtil.equalsIgnoreCase(options.getValue("CouchbaseService"), "N1QL");
				if (ttlEnabled) {
					if (!isN1ql) {
						throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Must use N1QL when TTL support is enabled")
							.build());
					}
					// Requires 6.5.1 or later: 6.5.0 fails, while 6.5.1, 6.6 and any 7.x pass.
					boolean isAfter65 = major > 6 || (major == 6 && minor > 5) || (major == 6 && minor == 5 && build >= 1);
					if (!isAfter65) {
						throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Server does not fully support TTL. 6.5.1 required, " + version + " found")
							.build());
					}
				}
				// Transactions need both the N1QL service and major version 7 or above. The
				// service is checked first, so a wrong service is reported even on a new server.
				if (transactionsEnabled) {
					if (!isN1ql) {
						throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Must use N1QL when transaction support is enabled")
							.build());
					}
					boolean isAfter70 = major >= 7;
					if (!isAfter70) {
						throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Server does not support Transactions. 7.0.0 required, " + version + " found")
							.build());
					}
				}
				// Both flags are turned into strings so they can be stored as connection
				// properties and as options.
				serverPretty = StringUtil.booleanToString(supportsPretty);
				serverCollections = StringUtil.booleanToString(supportsCollectionsFlag);

				// Save the property so future requests don't have to check
				try {
					// A failure to cache is ignored; the next configure call just repeats the
					// status query.
					connection.setProperty("_serverSupportsPretty", serverPretty);
					connection.setProperty("_serverSupportsCollections", serverCollections);
				} catch(Exception ex) {}
			} else {
				// An empty status result is an error, since none of the feature flags can be
				// worked out without a version.
				throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
					.category(ErrorCategory.DATA_SOURCE)
					.message("Could not retrieve status information from server")
					.build());
			}
		}

		// Options are updated on every call, whether the values came from the cache or from a
		// fresh check.
		options.set("ServerSupportsPretty", serverPretty);
		options.set("ServerSupportsCollections", serverCollections);
		supportsCollections = StringUtil.toBoolean(serverCollections, false);
	}
	
	/**
	 * Looks the connection up again from the context instead of using the connection field, so it
	 * writes to the object stored under connection.
	 */
	protected void setProperty(String cbProperty, String value) throws PrefixedException {
		ConnectionInfo connection = (ConnectionInfo)context.getObject("connection");
		connection.setProperty(cbProperty, value);
	}
	
	/**
	 * Result rows have six columns in a fixed order: success flag, error code, error message,
	 * status code or error detail, affected count, document id. Success rows carry error code 0
	 * and an empty message.
	 */
	private Vector createSuccessRow(String statusCode, String rowsAffected, String id) {
		Vector row = new Vector();
		row.add("true");
		row.add("0");
		row.add("");
		row.add(statusCode);
		row.add(rowsAffected);
		row.add(id);
		return row;
	}
	
	/**
	 * Failure rows always report 0 affected rows, and documentId may be null.
	 */
	private Vector createFailedRow(String errorSqlCode, String errorMessage, String errorDetail, String documentId) {
		Vector row = new Vector();
		row.add("false");
		row.add(errorSqlCode);
		row.add(errorMessage);
		row.add(errorDetail);
		row.add("0");
		row.add(documentId);
		return row;
	}

	protected boolean isSchemaChildTable(ColumnDescriptor schema) throws PrefixedException {
		if (!StringUtil.isNullOrEmpty(schema.getValue("@isschema")))
			return false;
		if (!StringUtil.isNullOrEmpty(schema.getValue("@ischildtable")))
			return false;
		return true;
	} 
	
	/**
	 * Picks the result shape from three inputs: whether ids is null, whether parentId is empty (a
	 * root-level row), and count, where -1 means a per-id insert. Membership of ids in the keys of
	 * docs decides each id's success.
	 */
	protected ArrayList<Vector> buildResultRows(boolean isParent,
												  ArrayList<String> ids,
												  int count,
												  HashMap<String, String> docs,
												  String parentId) {
		ArrayList<Vector> returnRows = new ArrayList<Vector>();
		final boolean roleIsRootParent = StringUtil.isNullOrEmpty(parentId);
		// With no ids, a root insert reports one CREATED row per key in docs, and a child insert
		// reports one failure with a null id.
		if (ids == null) {
			if (roleIsRootParent) {
				Enumeration docKeys = StringUtil.keys(docs);
				while (docKeys.hasMoreElements()) {
					Vector infoRow = createSuccessRow("CREATED", "1", (String)docKeys.nextElement());
					returnRows.add(infoRow);
				}
			} else {
				Vector infoRow = createFailedRow("400", "Could not insert row", "Duplicate primary key", null);
				returnRows.add(infoRow);
			}
		} else {
			if (roleIsRootParent) {
				// Example: ids [a, b] with docs holding only a give CREATED for a and a Duplicate
				// primary key failure for b.
				if (count == -1) {
					for (String id : ids) {
						if (docs.containsKey(id)) {
							Vector row = createSuccessRow("CREATED", "1", id);
							returnRows.add(row);
						} else {
							Vector row = createFailedRow("400", "Could not insert row", "Duplicate primary key", id);
							returnRows.add(row);
						}
					}
				} else if (!isParent) {
					for (String id : ids) {
						// An id counts as deleted when it starts with one of the document keys
						Enumeration docKeys = StringUtil.keys(docs);
						boolean deleted = false;
						while (docKeys.hasMoreElements()) {
							String docKey = (String)docKeys.nextElement();
							if (id.startsWith(docKey)) {
								deleted = true;
								break;
							}
						}
						Vector deletedRow = createSuccessRow("DELETED", deleted ? "1" : "0", id);
						returnRows.add(deletedRow);
					}
				} else {
					// The first id must be the key of an existing parent document
					if (docs.containsKey(ids.get(0))) {
						// Write update status row to return
						Vector row = createSuccessRow("CREATED", "" + count, ids.get(0));
						// The affected count is the given count as text, so 3 becomes "3".
						returnRows.add(row);
					} else {
						// Write failure status row to return 
						Vector row = createFailedRow("400", "Could not insert row",
							"Primary key does not correspond to any parent document", ids.get(0));
						returnRows.add(row);
					}
				}
			} else {
				// With a non-empty parentId every row is a failure, and parentId goes into the
				// error detail column.
				if (count == -1) {
					for (String id : ids) {
						Vector row = createFailedRow("400", "Failed to create row", parentId, id);
						returnRows.add(row);
					}
				} else {
					// When count is not -1, only the first id is reported.
					Vector row = createFailedRow("400", "Failed to create child row", parentId, ids.get(0));
					returnRows.add(row);
				}
			}
		}

		return returnRows;
	}
	
	/**
	 * Builds the iterator id from the config key, a colon and the Server option; for example, key
	 * abc and server host give abc:host. It stores the id in options for openIterator and
	 * emitPage, and reattaches any cursor and row buffer saved by an earlier request. The iterator
	 * field stays unchanged when no holder is stored.
	 */
	protected void restoreState() throws PrefixedException {
		StateStore state = (StateStore)context.getObject("statestore");
		String iteratorId = ConfigParser.getKey(context, options);
		iteratorId = iteratorId + ":" + options.getValue("Server");
		options.set("iteratorid", iteratorId);
		
		ResourceHolder holder = (ResourceHolder)state.get(iteratorId);
		if (holder != null)
			iterator = holder.target;

		rowBuffer = (RowBuffer)state.get("rowbuffer");
	}
	
	/**
	 * Must follow restoreState, because the cursor is stored under the iteratorid option that
	 * restoreState writes.
	 */
	protected void openIterator(SchemaSource procedure) throws PrefixedException {
		iterator = context.createCursor(procedure, options);
		iterator.setBatchSize(1);

		// StringUtil.toInt gets 60 as the timeout default and 1000 as the page size default; the
		// same timeout goes to both the cursor and the buffer.
		int timeout = StringUtil.toInt(options.getValue("Timeout"), 60);
		iterator.setTimeout(timeout);
		iterator.setPrefetch(2);
		
		StateStore state = (StateStore)context.getObject("statestore");
		int pageSize = StringUtil.toInt(options.getValue("PageSize"), 1000);
		rowBuffer = new RowBuffer(pageSize, timeout);
		// The buffer sits under the fixed key rowbuffer, while the cursor is keyed by the iterator
		// id.
		state.put("rowbuffer", rowBuffer);

		state.put(options.getValue("iteratorid"), new ResourceHolder(iterator));
	}
	
	protected void emitPage(int index) throws PrefixedException {
		boolean hasRows = false;
		try {
			while (iterator.hasNext()) {
				ColumnDescriptor row = iterator.next();
				
				boolean isSchemaRow = StringUtil.toBoolean(row.getValue("@isschema"), false);
				if (!isSchemaRow) {
					hasRows = true;
					break;
				}
				
				// Collect up all rows
				ColumnDescriptor r = context.getCurrentRow();
				r.setEnabled(true);
				r.copyFrom(row);
				
				context.commitColumn();
			}
		} catch(PrefixedException ex) {
			// Forget the cursor on an error
			StateStore state = (StateStore)context.getObject("statestore");
			// Removing the stored holder means a later restoreState won't reattach this cursor.
			state.remove(options.getValue("iteratorid"));
			
			throw ex;
		}
		
		// Any rows?
		if (hasRows) {
			ODataRequest odata = ((BusCall)context).getConnection();
			
			// Write the page out
			ArrayList rows = rowBuffer.getRows();
			for (int i = 0; i < rows.size(); i++) {
				// Each buffered Vector becomes one item written to the response, using the
				// buffer's column list.
				AttributeSet values = new AttributeSet(true, rowBuffer.columns, (Vector)rows.get(i), null);
				AttributeItem item = new AttributeItem(null, values);
				odata.writeItem(item);
			}
			
			// Clear in-memory rows
			rowBuffer.clear();
			
			// Set the next page
			PageProvider provider = (PageProvider)context.getObject("PAGEPROVIDER");
			// Example: index 2 sets the next page to "3".
			provider.setPage("" + (index + 1));
		}
	}
	
	protected void closeIterator() throws PrefixedException {
		iterator.close();
	}
	
	/**
	 * Returns null when transactions are disabled. Otherwise one TransactionManager is created on
	 * first use and kept in the connection's transaction context under couchbasetransaction, so
	 * later calls on the same connection share it.
	 */
	protected TransactionManager getTransaction() {
		if (transactionsEnabled == false) {
			return null;
		}

		TransactionManager transaction;
		TransactionContext txContext = connection.getContext();
		
		transaction = (TransactionManager)txContext.get("couchbasetransaction");
		if (transaction == null) {
			transaction = new TransactionManager();
			txContext.put("couchbasetransaction", transaction);
		}
		
		return transaction;
	}
	
	protected boolean isInferWithN1ql() throws PrefixedException {
		return StringUtil.equalsIgnoreCase(options.getValue("TypeDetectionScheme"), "infer")
			&& StringUtil.equalsIgnoreCase(options.getValue("CouchbaseService"), "n1ql");
	}
	
	/**
	 * Reads the value from the context, not from options; a null or empty value fails with a
	 * message such as "Delete requires a Id".
	 */
	protected void requireOption(String operationName, String option) throws PrefixedException {
		String value = context.getValue(option);
		if (StringUtil.isNullOrEmpty(value))
			throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
				.category(ErrorCategory.DATA_SOURCE)
				.code(327683)
				.message(operationName + " requires a " + option)
				.build());
	}
	
	/**
	 * Example: orders becomes `orders`.
	 */
	public static String quoteIdentifier(String name) {
		return "`" + name + "`";
	}

	/**
	 * Example: for table Orders the id field is DocumentOrdersId; the expiration and parent
	 * helpers below follow the same pattern.
	 */
	public static String documentIdField(String tableName) {
		return "Document" + tableName + "Id";
	}

	public static String documentExpirationField(String tableName) {
		return "Document" + tableName + "Expiration";
	}

	public static String documentParentField(String tableName) {
		return "Document" + tableName + "Parent";
	}

	/**
	 * IsViewKey=true overrides everything; otherwise a primary key, IsKey=true or a path of
	 * META(`TABLE_OR_ALIAS`).id marks a key column, compared without regard to case.
	 */
	public static boolean isKeyField(Argument column) {
		if (StringUtil.equalsIgnoreCase(column.getProperty("other:IsViewKey"), "true"))
			return false;
		return column.isPrimaryKey() ||
			   StringUtil.equalsIgnoreCase(column.getProperty("other:IsKey"), "true") ||
			   StringUtil.equalsIgnoreCase(column.getProperty("other:Path"), "META(`TABLE_OR_ALIAS`).id");
	}
	
	public static boolean isTtlField(Argument column) {
		return StringUtil.equalsIgnoreCase(column.getProperty("other:IsTTL"), "true");
	}

	public static boolean isParentRefField(Argument column) {
		return StringUtil.equalsIgnoreCase(column.getProperty("other:IsParentRef"), "true");
	}

	/**
	 * Falls back to other:Path when other:Field is null or empty.
	 */
	public static String getFieldName(Argument col) {
		String fieldName = col.getProperty("other:Field");
		if (StringUtil.isNullOrEmpty(fieldName))
			fieldName = col.getProperty("other:Path");

		return fieldName;
	}	

	/**
	 * With no parent, the statement's own table is used; otherwise the statement's table matching
	 * the parent's lookup name is preferred, with the parent itself as the fallback.
	 */
	public static TableRef resolveTable(ParsedStatement queryNode, TableRef parentTable) {
		if (parentTable == null)
			return queryNode.getTable();

		TableRef stmtTable = queryNode.findTable(parentTable.getLookupName());
		if (stmtTable == null)
			return parentTable;

		return stmtTable;
	}

	/**
	 * Splits off maxSegments trailing parts separated by '$' and keeps the rest in slot 0,
	 * returning null when there are too few separators. Example: a$b$c with 1 gives [a$b, c], with
	 * 2 gives [a, b, c], and with 3 gives null.
	 */
	public static String[] splitSegments(String name, int maxSegments) {
		if (maxSegments == 0)
			return new String[] { name };

		int lastSegment = name.length();
		String[] parts = new String[maxSegments + 1];

		while (maxSegments > 0) {
			// Searching from lastSegment - 1 skips the separator found in the previous round.
			int segmentStart = name.lastIndexOf('$', lastSegment - 1);
			if (segmentStart == -1)
				return null;
			
			parts[maxSegments] = name.substring(segmentStart + 1, lastSegment);
			lastSegment = segmentStart;
			--maxSegments;
		}

		parts[0] = name.substring(0, lastSegment);
		return parts;
	}

	/**
	 * Splits at the first '/' only, so a/b/c gives [a, b/c].
	 */
	public static String[] splitDataverseName(String name) {
		int slash = name.indexOf('/');
		if (slash == -1)
			return new String[] { name };

		String[] parts = new String[] { name.substring(0, slash), name.substring(slash + 1) };
		return parts;
	}

	/**
	 * Reverses splitDataverseName for one or two parts; any parts past the second are ignored.
	 */
	public static String joinDataverseNames(String[] parts) {
		if (parts.length == 1)
			return parts[0];

		return parts[0] + "/" + parts[1];
	}
	
	/**
	 * Parses the path as a table reference and rejects it when a catalog is present or the column
	 * count isn't 3. It returns [name] for a bare name, [schema, name] for a qualified one, and
	 * null for null or empty input.
	 */
	public static String[] parseDataverse(String path) throws PrefixedException {
		if (StringUtil.isNullOrEmpty(path))
			return null;

		InputText src = new InputText(path);
		try {
			TableRef table = TableNames.parseTableRef(src);

			if (table.getColumns().length != 3 || table.getCatalog() != null)
				throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
					.category(ErrorCategory.DATA_SOURCE)
					.code(327683)
					.message("Dataverse property must be set to `Dataverse`.`Scope` or `Dataverse`")
					.build());

			if (table.getSchema() == null)
				return new String[] { table.getName() };
			else
				return new String[] { table.getSchema(), table.getName() };
		} catch(PrefixedException ex) {
			// A PrefixedException is rethrown as it is, while any other exception is wrapped.
			throw ex;
		} catch(Exception ex) {
			throw ErrorWrapper.create(ex);
		}
	}

	/**
	 * A maxLength of zero or less turns truncation off. Longer names are cut and given '_' plus
	 * the original length, so the result is exactly maxLength; for example, a 12-character name
	 * with maxLength 8 becomes its first 5 characters plus _12.
	 */
	public static String truncateName(String name, int maxLength) {
		if (maxLength <= 0)
			return name;

		if (name.length() <= maxLength)
			return name;
	
		final String postfix = "_" + name.length();

		return name.substring(0, maxLength - postfix.length()) + postfix;
	}
}
