/*
 * Runs a query: execute wraps queryText and queryParams in a QueryRequest, keeps the operation in
 * the inherited field and submits it with options and timeout.
 */
package JalvaNix;

class QueryRunner extends BaseStatement {

  @Override
  protected void initialize() throws Exception {
  }

  @Override
  protected ResultSource transform(ResultSource operation) throws Exception {
    return operation;
  }

  @Override
  public ResultSource execute() throws Exception {
    operation = createOperation(connection(), new QueryRequest(queryText, queryParams, null, null));
    return connection().executeOperation(operation, options, timeout);
  }

}
