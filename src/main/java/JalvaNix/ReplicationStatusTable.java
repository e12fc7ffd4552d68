package JalvaNix;

import java.sql.Types;

/**
 * Status table with eleven fixed columns for replication jobs. Instances bound to a table come
 * from create.
 */
class ReplicationStatusTable
extends BaseStatusTable {

 private ConnectionInfo connection;
 private Driver driver;
 private TableRef tableRef;
 private TableSchema tableInfo;

 protected static Argument[] STATUS_COLUMNS = {
  new Argument(1, "", "", "", "", "_id", null, Types.VARCHAR, 255, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(2, "", "", "", "", "ReplicateId", null, Types.VARCHAR, 255, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(3, "", "", "", "", "Source", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(4, "", "", "", "", "Destination", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(5, "", "", "", "", "Query", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(6, "", "", "", "", "LastModTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(7, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(8, "", "", "", "", "Status", null, Types.VARCHAR, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(9, "", "", "", "", "Info", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
  new Argument(10, "", "", "", "", "AffectedRows", null, Types.INTEGER, 11, 10, 0, false, false, false, true, true, false, false, null, null, null),
  new Argument(11, "", "", "", "", "Other", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null)
 };

 @Override
 public boolean isStatusTable () {
  // True only when the currently active status table is a replication table, whatever this
  // instance is bound to.
  return StatusTables.getActive() instanceof ReplicationStatusTable;
 }

 @Override
 public boolean matchesColumns (Argument[] columns) {
  return columnsMatch(STATUS_COLUMNS, columns);
 }

 /*
  * Creates a status table instance bound to the given connection, driver, table reference and table schema.
  */
 @Override
 public BaseStatusTable create (ConnectionInfo connectionInfo, Driver driver, TableRef tableRef, TableSchema tableInfo) {
  // This instance acts as a prototype; the returned one carries the bindings.
  ReplicationStatusTable table = new ReplicationStatusTable();

  table.connection = connectionInfo;
  table.driver = driver;
  table.tableRef = tableRef;
  table.tableInfo = tableInfo;

  return table;
 }

 /*
  * Creates the status table from the status columns, using the Sqlite dialect
  * to build the statement, then executes it and closes all resources.
  */
 @Override
 public void createTable ()
  throws Exception {
  ExpressionList values = new ExpressionList<>();
  for (Argument field : STATUS_COLUMNS)
   values.add(TableUtils.toColumnDefinition(field));

  // Built from column definitions and always formatted with the Sqlite dialect, whatever driver
  // runs it.
  FromListStatement selectStatement = new FromListStatement(null);
  selectStatement.setColumns(values);
  selectStatement.setTable(this.tableRef);

  String query = QueryOptions.forDialect("Sqlite").format(selectStatement);

  QueryStatement statement = null;
  ResultSource resultSource = null;
  try {
   statement = this.driver.prepareStatement(new StatementContext(SqlStatement.parse(query), 1));
   resultSource = this.driver.executeQuery(statement, null, 0);
  }
  finally {
   // Close errors are ignored so they cannot replace the outcome of the execution.
   if (resultSource != null) {
    try { resultSource.close(); }
    catch (Exception resultCloseX) { }
   }

   if (statement != null) {
    try { statement.close(); }
    catch (Exception statementCloseX) { }
   }
  }
 }

 @Override
 public void dropTable ()
  throws Exception {

  // Drop the table.
  TableUtils.dropTable(driver, this.tableRef, false);
 }

 /*
  * To retrieve a status record, this method:
  * - Derives the target ID and the record key from the provided result row.
  * - Retrieves the status record using a "SELECT fields FROM status table WHERE key column = @p1" SQL query,
  *   matching on the target ID when the key column is ReplicateId and on the record key otherwise.
  * - Returns the retrieved status record as a StatusRow object or null if there is no result.
  */
 @Override
 public StatusRow findRow (ResultRow resultRow, String collectionName, String scope)
  throws Exception {

  // The schema's keyColumn picks the WHERE column.
  String query =
   Messages.format(
    "SELECT {0} FROM {1} WHERE {2} = @p1",
    new String[] {
     this.columnList(STATUS_COLUMNS),
     this.tableRef.qualifiedName(),
     this.tableInfo.keyColumn });

  String targetId = RowKeys.getTargetId(resultRow);
  String collectionKey = RowKeys.buildKey(targetId, collectionName, scope);

  ParameterList parameters = new ParameterList();
  // A ReplicateId key matches the bare target id. Any other key matches the key built from target
  // id, collection and scope.
  if (StringUtil.equalsIgnoreCase(this.tableInfo.keyColumn, "ReplicateId"))
   parameters.add(new Parameter("p1", java.sql.Types.VARCHAR, targetId));
  else
   parameters.add(new Parameter("p1", java.sql.Types.VARCHAR, collectionKey));

  // Null when no row matches.
  Object[] fields = this.fetchRow(driver, query, parameters);
  if (fields != null) {
   StatusRow statusRow = new StatusRow(STATUS_COLUMNS, fields);
   statusRow.setTable(this);
   statusRow.setSourceRow(resultRow);

   return statusRow;
  }

  return null;
 }

 /*
  * To insert a status record into the table, this method:
  * - Constructs a list of values to be inserted based on the columns in the table.
  * - Creates a list of parameters to be used in the query.
  * - Builds an INSERT statement using the specified columns and values.
  * - Executes the INSERT statement using the given connection and parameters.
  * - Closes all resources.
  */
 @Override
 public void insertRow (StatusRow statusRow)
  throws Exception {
  ExpressionList values = new ExpressionList<>();
  ParameterList parameters = new ParameterList();

  int i = 0;
  for (Argument field : STATUS_COLUMNS) {
   // Example: the third column, Source, binds to @p3 and parameter p3.
   values.add(new Identifier(field.getName(), new ColumnExpression("@p" + (i+1))));

   parameters.add(new Parameter("p" + (i+1), field.getDataType(), statusRow.getValue(field.getName())));
   i++;
  }

  QueryOptions formatter = QueryOptions.getDefault();
  formatter.setFormatOptions(QueryFormatOptions.DEFAULT);

  InsertStatement insertStatement = new InsertStatement(null);
  insertStatement.setTable(this.tableRef);
  insertStatement.setFields(values);
  String query = formatter.format(insertStatement);

  QueryStatement statement = null;
  ResultSource resultSource = null;

  try {
   StatementContext statementContext = new StatementContext(SqlStatement.parse(query), 1);
   statement = this.driver.prepareStatement(statementContext);
   resultSource = this.driver.executeQuery(statement, parameters, 0);
  }
  finally {
   if (resultSource != null) {
    try { resultSource.close(); }
    catch (Exception resultCloseX) { }
   }

   if (statement != null) {
    try { statement.close(); }
    catch (Exception statementCloseX) { }
   }
  }
 }

 /*
  * To update an existing status record, this method:
  * - Constructs a list of values to be updated based on the columns in the table.
  * - Creates a list of parameters to be used in the query.
  * - Builds an UPDATE statement using the specified columns, values, and the ID of the status record to be updated.
  * - Executes the UPDATE statement using the given connection and parameters.
  * - Closes all resources.
  */
 @Override
 public void updateRow (StatusRow statusRow)
  throws Exception {

  ExpressionList values = new ExpressionList<>();
  ParameterList parameters = new ParameterList();

  int i = 0;
  for (Argument field : STATUS_COLUMNS) {
   values.add(new Identifier(field.getName(), new ColumnExpression("@p" + (i+1))));

   parameters.add(new Parameter("p" + (i+1), field.getDataType(), statusRow.getValue(field.getName())));
   i++;
  }

  // The key parameter is appended after the eleven column parameters, so it becomes @p12.
  BinaryComparison where = null;
  Argument idField = STATUS_COLUMNS[0];
  Argument replicateIdField = STATUS_COLUMNS[1];

  // Same key choice as findRow.
  if (StringUtil.equalsIgnoreCase(this.tableInfo.keyColumn, "ReplicateId")) {
   where =
    new BinaryComparison(
     new Identifier(replicateIdField.getName()),
     ComparisonOperator.EQUAL,
     new ColumnExpression("@p" + (parameters.size() + 1)));
   parameters.add(new Parameter("p" + (parameters.size()+1), replicateIdField.getDataType(), statusRow.getValue(replicateIdField.getName())));
  }
  else {
   where =
    new BinaryComparison(
     new Identifier(idField.getName()),
     ComparisonOperator.EQUAL,
     new ColumnExpression("@p" + (parameters.size() + 1)));
   parameters.add(new Parameter("p" + (parameters.size()+1), idField.getDataType(), statusRow.getValue(idField.getName())));
  }

  QueryOptions formatter = QueryOptions.getDefault();
  formatter.setFormatOptions(QueryFormatOptions.DEFAULT);

  UpdateStatement updateStatement = new UpdateStatement(null);
  updateStatement.setTable(this.tableRef);
  updateStatement.setFields(values);
  updateStatement.setWhere(where);

  QueryStatement statement = null;
  ResultSource resultSource = null;
  try {
   String updateText = formatter.format(updateStatement);
   StatementContext statementContext = new StatementContext(SqlStatement.parse(updateText), 1);
   statement = this.driver.prepareStatement(statementContext);
   resultSource = this.driver.executeQuery(statement, parameters, 0);
  }
  finally {
   if (resultSource != null) {
    try { resultSource.close(); }
    catch (Exception resultCloseX) { }
   }

   if (statement != null) {
    try { statement.close(); }
    catch (Exception statementCloseX) { }
   }
  }
 }

 @Override
 public Object getFieldValue (String fieldName, StatusRow statusRow)
  throws Exception {

  // Indexes follow STATUS_COLUMNS order. Names match case-sensitively here, unlike the keyColumn
  // checks; an unknown name throws.
  if (fieldName.equals("_id"))
   return statusRow.values[0];
  if (fieldName.equals("ReplicateId"))
   return statusRow.values[1];
  if (fieldName.equals("Source"))
   return statusRow.values[2];
  else if (fieldName.equals("Destination"))
   return statusRow.values[3];
  else if (fieldName.equals("Query"))
   return statusRow.values[4];
  else if (fieldName.equals("LastModTime"))
   return statusRow.values[5];
  else if (fieldName.equals("LastRunTime"))
   return statusRow.values[6];
  else if (fieldName.equals("Status"))
   return statusRow.values[7];
  else if (fieldName.equals("Info"))
   return statusRow.values[8];
  else if (fieldName.equals("AffectedRows"))
   return statusRow.values[9];
  else if (fieldName.equals("Other"))
   return statusRow.values[10];
  throw new Exception("Unknown status table field.");
 }
}
