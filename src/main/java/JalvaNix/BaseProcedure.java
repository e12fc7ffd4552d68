package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class BaseProcedure {
	protected RequestContext context;

	protected ColumnDescriptor options;

	protected ResultCursor iterator;

	protected RowBuffer rowBuffer;

	protected Connection connection;

	protected boolean supportsCollections;

	protected boolean analyticsService;

	protected boolean transactionsEnabled;
	
	public void initialize(RequestContext ctx, ColumnDescriptor opts) {
		context = ctx;
		options = opts;

		try {
			connection = (Connection)context.getResource("connection");
			analyticsService = StringUtils.isEqual(options.getProperty("CouchbaseService"), "Analytics");
			transactionsEnabled = !options.getProperty("UseTransactions").equals("Never");
			supportsCollections = StringUtils.parseBoolean(options.getProperty("ServerSupportsCollections"), false);
		} catch (ProcedureException ex) {
			// Keep the defaults if a lookup fails
		}
	}

	public void configure(RequestContext ctx) throws ProcedureException {
		context = ctx;
		options = context.getDescriptor();
				
		connection = ConnectionFactory.create(context, options);

		analyticsService = StringUtils.isEqual(options.getProperty("CouchbaseService"), "Analytics");
		transactionsEnabled = !options.getProperty("UseTransactions").equals("Never");
		
		String serverPretty = connection.getServerProperty("_serverSupportsPretty");
		String serverCollections = connection.getServerProperty("_serverSupportsCollections");
		if (StringUtils.isEmpty(serverPretty)) {
			// Get server version
			ColumnDescriptor[] statusRows = ctx.execute(new ServerInfoRequest(), options);
			if (statusRows.length > 0) {
				String version = statusRows[0].getProperty("implementationVersion");
				// parse version
				// ex: "4.5.0-1601" -> [4, 5, 0]
				String[] numbers = StringUtils.split(version, '.');
				if (numbers[2].contains("-")) {
					numbers[2] = numbers[2].substring(0, numbers[2].indexOf('-'));
				}
				int major = StringUtils.parseInt(numbers[0], 0);
				int minor = StringUtils.parseInt(numbers[1], 0);
				int build = StringUtils.parseInt(numbers[2], 0);
				boolean supportsPretty = major > 4 || (major == 4 && minor >= 5);
				boolean supportsCollectionsFlag = major >= 7;

				// if user requested to use INFER mode and < 4.5 throw an exception
				if (StringUtils.isEqual(options.getProperty("TypeDetectionScheme"), "infer")
					&& (major < 4 || (major == 4 && minor < 5))) {
					throw QueryErrors.create(new ErrorDetails.Builder()
						.category(ErrorCategory.DATA_SOURCE)
						.code(327683)
						.message("Please use another TypeDetectionScheme, INFER is not available before Couchbase 4.5")
						.build());
				}
				boolean ttlEnabled = StringUtils.parseBoolean(options.getProperty("ExposeTTL"), false);
				boolean isN1ql = StringUtils.isEqual(options.getProperty("CouchbaseService"), "N1QL");
				if (ttlEnabled) {
					if (!isN1ql) {
						throw QueryErrors.create(new ErrorDetails.Builder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Must use N1QL when TTL support is enabled")
							.build());
					}
					boolean isAfter65 = major > 6 || (major == 6 && minor > 5) || (major == 6 && minor == 5 && build >= 1);
					if (!isAfter65) {
						throw QueryErrors.create(new ErrorDetails.Builder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Server does not fully support TTL. 6.5.1 required, " + version + " found")
							.build());
					}
				}
				if (transactionsEnabled) {
					if (!isN1ql) {
						throw QueryErrors.create(new ErrorDetails.Builder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Must use N1QL when transaction support is enabled")
							.build());
					}
					boolean isAfter70 = major >= 7;
					if (!isAfter70) {
						throw QueryErrors.create(new ErrorDetails.Builder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(327683)
							.message("Server does not support Transactions. 7.0.0 required, " + version + " found")
							.build());
					}
				}
				serverPretty = StringUtils.booleanToString(supportsPretty);
				serverCollections = StringUtils.booleanToString(supportsCollectionsFlag);

				// Save the property so future requests don't have to check
				try {
					connection.setServerProperty("_serverSupportsPretty", serverPretty);
					connection.setServerProperty("_serverSupportsCollections", serverCollections);
				} catch(Exception ex) {}
			} else {
				throw QueryErrors.create(new ErrorDetails.Builder()
					.category(ErrorCategory.DATA_SOURCE)
					.message("Could not retrieve status information from server")
					.build());
			}
		}

		options.setProperty("ServerSupportsPretty", serverPretty);
		options.setProperty("ServerSupportsCollections", serverCollections);
		supportsCollections = StringUtils.parseBoolean(serverCollections, false);
	}
	
	protected void setProperty(String cbProperty, String value) throws ProcedureException {
		ConnectionInfo connection = (ConnectionInfo)context.getResource("connection");
		connection.setProperty(value, cbProperty);
	}
	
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

	protected boolean isSchemaChildTable(ColumnDescriptor schema) throws ProcedureException {
		if (!StringUtils.isEmpty(schema.getProperty("@isschema")))
			return false;
		if (!StringUtils.isEmpty(schema.getProperty("@ischildtable")))
			return false;
		return true;
	} 
	
	protected ArrayList<Vector> buildResultRows(boolean isParent,
												  ArrayList<String> ids,
												  int count,
												  HashMap<String, String> docs,
												  String parentId) {
		ArrayList<Vector> returnRows = new ArrayList<Vector>();
		final boolean roleIsRootParent = StringUtils.isEmpty(parentId);
		if (ids == null) {
			if (roleIsRootParent) {
				Enumeration docKeys = StringUtils.keys(docs);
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
						Enumeration docKeys = StringUtils.keys(docs);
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
						returnRows.add(row);
					} else {
						// Write failure status row to return 
						Vector row = createFailedRow("400", "Could not insert row",
							"Primary key does not correspond to any parent document", ids.get(0));
						returnRows.add(row);
					}
				}
			} else {
				if (count == -1) {
					for (String id : ids) {
						Vector row = createFailedRow("400", "Failed to create row", parentId, id);
						returnRows.add(row);
					}
				} else {
					Vector row = createFailedRow("400", "Failed to create child row", parentId, ids.get(0));
					returnRows.add(row);
				}
			}
		}

		return returnRows;
	}
	
	protected void restoreState() throws ProcedureException {
		StateStore state = (StateStore)context.getResource("statestore");
		String iteratorId = ConfigParser.getKey(context, options);
		iteratorId = iteratorId + ":" + options.getProperty("Server");
		options.setProperty("iteratorid", iteratorId);
		
		ResourceHolder holder = (ResourceHolder)state.get(iteratorId);
		if (holder != null)
			iterator = holder.target;

		rowBuffer = (RowBuffer)state.get("rowbuffer");
	}
	
	protected void openIterator(Procedure procedure) throws ProcedureException {
		iterator = context.createCursor(procedure, options);
		iterator.setBatchSize(1);

		int timeout = StringUtils.parseInt(options.getProperty("Timeout"), 60);
		iterator.setTimeout(timeout);
		iterator.setPrefetch(2);
		
		StateStore state = (StateStore)context.getResource("statestore");
		int pageSize = StringUtils.parseInt(options.getProperty("PageSize"), 1000);
		rowBuffer = new RowBuffer(pageSize, timeout);
		state.put("rowbuffer", rowBuffer);

		state.put(options.getProperty("iteratorid"), new ResourceHolder(iterator));
	}
	
	protected void emitPage(int index) throws ProcedureException {
		boolean hasRows = false;
		try {
			while (iterator.hasNext()) {
				ColumnDescriptor row = iterator.next();
				
				boolean findSchemas = StringUtils.parseBoolean(row.getProperty("@isschema"), false);
				if (!findSchemas) {
					hasRows = true;
					break;
				}
				
				// Collect up all rows
				ColumnDescriptor r = context.newItem();
				r.setEnabled(true);
				r.copyFrom(row);
				
				context.push();
			}
		} catch(ProcedureException ex) {
			// Forget the cursor on an error
			StateStore state = (StateStore)context.getResource("statestore");
			state.remove(options.getProperty("iteratorid"));
			
			throw ex;
		}
		
		// Any rows?
		if (hasRows) {
			ODataRequest odata = ((BusCall)context).getConnection();
			
			// Write the page out
			ArrayList rows = rowBuffer.getRows();
			for (int i = 0; i < rows.size(); i++) {
				AttributeSet values = new AttributeSet(true, rowBuffer.columns, (Vector)rows.get(i), null);
				AttributeItem item = new AttributeItem(null, values);
				odata.writeItem(item);
			}
			
			// Clear in-memory rows
			rowBuffer.clear();
			
			// Set the next page
			PageProvider provider = (PageProvider)context.getResource("PAGEPROVIDER");
			provider.setPage("" + (index + 1));
		}
	}
	
	protected void closeIterator() throws ProcedureException {
		iterator.close();
	}
	
	protected TransactionManager getTransaction() {
		if (transactionsEnabled == false) {
			return null;
		}

		TransactionManager transaction;
		TransactionContext txContext = ((ConnectionInfo)connection).getContext();
		
		transaction = (TransactionManager)txContext.get("couchbasetransaction");
		if (transaction == null) {
			transaction = new TransactionManager();
			txContext.put("couchbasetransaction", transaction);
		}
		
		return transaction;
	}
	
	protected boolean isInferWithN1ql() throws ProcedureException {
		return StringUtils.isEqual(options.getProperty("TypeDetectionScheme"), "infer")
			&& StringUtils.isEqual(options.getProperty("CouchbaseService"), "n1ql");
	}
	
	protected void requireOption(String thismethod, String option) throws ProcedureException {
		String value = context.getParameter(option);
		if (StringUtils.isEmpty(value))
			throw QueryErrors.create(new ErrorDetails.Builder()
				.category(ErrorCategory.DATA_SOURCE)
				.code(327683)
				.message(thismethod + " requires a " + option)
				.build());
	}
	
	public static String quoteIdentifier(String name) {
		return "`" + name + "`";
	}

	public static String documentIdField(String tableName) {
		return "Document" + tableName + "Id";
	}

	public static String documentExpirationField(String tableName) {
		return "Document" + tableName + "Expiration";
	}

	public static String documentParentField(String tableName) {
		return "Document" + tableName + "Parent";
	}

	public static boolean isKeyField(Column column) {
		if (StringUtils.isEqual(column.getProperty("other:IsViewKey"), "true"))
			return false;
		return column.isPrimaryKey() ||
			   StringUtils.isEqual(column.getProperty("other:IsKey"), "true") ||
			   StringUtils.isEqual(column.getProperty("other:Path"), "META(`TABLE_OR_ALIAS`).id");
	}
	
	public static boolean isTtlField(Column column) {
		return StringUtils.isEqual(column.getProperty("other:IsTTL"), "true");
	}

	public static boolean isParentRefField(Column column) {
		return StringUtils.isEqual(column.getProperty("other:IsParentRef"), "true");
	}

	public static String getFieldName(Column col) {
		String fieldName = col.getProperty("other:Field");
		if (StringUtils.isEmpty(fieldName))
			fieldName = col.getProperty("other:Path");

		return fieldName;
	}	

	public static TableRef resolveTable(QueryNode2 queryNode, TableRef parentTable) {
		if (parentTable == null)
			return queryNode.getTable();

		TableRef stmtTable = queryNode.findTable(parentTable.getLookupName());
		if (stmtTable == null)
			return parentTable;

		return stmtTable;
	}

	public static String[] splitSegments(String name, int maxSegments) {
		if (maxSegments == 0)
			return new String[] { name };

		int lastSegment = name.length();
		String[] parts = new String[maxSegments + 1];

		while (maxSegments > 0) {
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

	public static String[] splitOnSlash(String name) {
		int slash = name.indexOf('/');
		if (slash == -1)
			return new String[] { name };

		String[] parts = new String[] { name.substring(0, slash), name.substring(slash + 1) };
		return parts;
	}

	public static String joinWithSlash(String[] parts) {
		if (parts.length == 1)
			return parts[0];

		return parts[0] + "/" + parts[1];
	}
	
	public static String[] parseDataverse(String path) throws ProcedureException {
		if (StringUtils.isEmpty(path))
			return null;

		InputText src = new InputText(path);
		try {
			TableRef table = NameUtils.parseTableRef(src);

			if (table.getParts().length != 3 || table.getDataverse() != null)
				throw QueryErrors.create(new ErrorDetails.Builder()
					.category(ErrorCategory.DATA_SOURCE)
					.code(327683)
					.message("Dataverse property must be set to `Dataverse`.`Scope` or `Dataverse`")
					.build());

			if (table.getScope() == null)
				return new String[] { table.getName() };
			else
				return new String[] { table.getScope(), table.getName() };
		} catch(ProcedureException ex) {
			throw ex;
		} catch(Exception ex) {
			throw QueryErrors.create((Throwable)ex);
		}
	}

	public static String truncateName(String name, int maxLength) {
		if (maxLength <= 0)
			return name;

		if (name.length() <= maxLength)
			return name;
	
		final String postfix = "_" + name.length();

		return name.substring(0, maxLength - postfix.length()) + postfix;
	}
}
