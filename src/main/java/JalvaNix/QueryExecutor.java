/*
 * Runs a SQL statement against Couchbase by translating it into the service's query syntax and
 * writing the translated text and its settings into the shared options before execution.
 * execute(RequestContext) reads the connection settings into a QueryRequest. It then either
 * resumes a paged read or calls prepareSchemas, which loads table schemas and picks the Analytics
 * path or the plan path; both end in runTranslatedQuery. Rows returned by mutating statements
 * become result rows. When a thread count is resolved for an insert target, fetchRows runs one
 * cursor per batch and merges their status rows. The query, columnNames, insertedChildCount and
 * logger fields carry state between these calls.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class QueryExecutor extends BaseProcedure implements SchemaSource
{
  /**
   * Set at the start of execute(RequestContext); prepareSchemas, executeQueryPlan and
   * emitResultRows read it, so they rely on that call having run first.
   */
  private SqlStatement query;
  /**
   * Keys reported by the DML translator for the last batch that had keys; fetchRows hands them to
   * each worker and emitResultRows builds rows from them.
   */
  private ArrayList<String> columnNames;
  private int insertedChildCount;
  /**
   * Errors gathered by the translator on the last translation, recorded even when translation
   * throws.
   */
  private ArrayList<Object> translationErrors;
  private Logger logger;

  public ArrayList<Object> getTranslationErrors()
  {
    return translationErrors;
  }

  @Override
  public String getDescription()
  {
    return "";
  }

  private void sendSchemaRequest(boolean detectTypes) throws PrefixedException
  {
    // The raw SQL is sent untranslated in data-and-schema mode; this is the describe-only path.
    options.set("query", query.getSql());
    options.set("mode", "data,schema");
    options.set("typedetection", detectTypes ? "true" : "false");
    TransactionManager.applyDefaults(options);
  }

  private void runTranslatedQuery(
    QueryRequest request,
    QueryOptions queryRenderer,
    CouchbaseQueryTranslator translator) throws PrefixedException
  {
    ParsedStatement normalized = request.statement;
    // The statement is rewritten only when it will run; otherwise it is translated as given, just
    // to gather errors.
    if (normalized instanceof QueryNode && request.execute)
      normalized = QueryRewriter.rewrite((QueryNode)normalized);

    translator.setLenientSchema(request.flexibleSchemas );
    // The translator gathers errors only when not executing, matching the catch blocks below,
    // which rethrow only when executing.
    translator.setCollectErrors(!request.execute );
    translator.setEnhancedSql(request.newChildJoinsMode );
    String generatedSql = null;

    // When not executing, any build failure is swallowed and generatedSql stays null.
    try
      {
        queryRenderer.build(normalized);
        generatedSql = queryRenderer.getQuery();
      }
    catch (PrefixedException translationError)
      {
        if (request.execute)
          throw translationError;
      }
    catch (Exception e)
      {
        if (request.execute)
          throw ErrorWrapper.wrap(e,
                                        new ErrorDetails(ErrorCategory.SQL,
                                                         393220,
                                                         "Could not build input query: " +
                                                         StringUtil.getMessage(e)));
      }
    finally
      {
        // Kept in finally so translationErrors reflects this run even when an exception leaves the
        // method.
        translationErrors = translator.getCollectedErrors();
      }

    if (request.execute)
      {
        if (logger != null)
          {
            logger.log(2, LogCategory.TRANSLATION, "Finished translating input query into Couchbase syntax.");
            logger.log(2, LogCategory.TRANSLATION, Messages.format("Normalized input query: [{0}].", new String[]{normalized.toString()}));
            // Output for inserts and updates is logged at level 3, all other output at level 2.
            if (normalized instanceof InsertStatement || normalized instanceof UpdateStatement)
              logger.log(3, LogCategory.TRANSLATION, Messages.format("Output query: [{0}].", new String[]{generatedSql}));
            else
              logger.log(2, LogCategory.TRANSLATION, Messages.format("Output query: [{0}].", new String[]{generatedSql}));
          }

        options.set("query", generatedSql);
        options.set("mode", "data,schema");
        options.set("typedetection", request.typeDetection ? "true" : "false");
        // The size is sent as text; execute defaults a missing option to -1, which is sent as
        // "-1".
        options.set("truncatecolumnnames", "" + request.maxColumnNameSize );
        options.set("schemaonly", request.schemaOnly ? "true" : "false");
        if (normalized.needsJoinIndexes())
          options.set("usejoinindexes", "true");

        ArrayList outlist = translator.getProjections();
        // Each projection i gets indexed columnorder and typeoverride entries; tableorder[i] is
        // set only when the projection has a table. For example, projections t.a and b give
        // tableorder[0]=t, columnorder[0]=a and columnorder[1]=b.
        for (int i=0; i<outlist.size(); i++)
          {
            ProjectionEntry output = (ProjectionEntry)outlist.get(i);
            if (output.table != null)
              options.set("tableorder", output.table, i);
            options.set("columnorder", output.columnName, i);
            options.set("typeoverride", output.typeOverride +"", i);
          }

        String docAlias = translator.getDocumentAlias();
        // documentattribute is set only when the translator reports a non-empty alias.
        if (!StringUtil.isNullOrEmpty(docAlias))
          options.set("documentattribute", docAlias );
      }
  }

  private void executeSimpleQuery(
    QueryRequest request,
    Hashtable<String, TableSchema> schema,
    SchemaCache schemaCache) throws PrefixedException
  {
    // Analytics path: one translator handles every statement kind, configured with the same
    // separators and strict-compare switches as the plan path.
    QueryOptions queryRenderer = new DefaultQueryOptions();
    AnalyticsTranslator translator = new AnalyticsTranslator(queryRenderer, schema, schemaCache);
    queryRenderer.setTranslator(translator);

    translator.setPathSeparator(request.periodsSeparator);
    translator.setChildSeparator(request.childSeparator);
    translator.setDataverseSeparator(request.dataverseSeparator);
    translator.setStrictCompareBoolean(request.strictCompareBoolean);
    translator.setStrictCompareDate(request.strictCompareDate);
    translator.setStrictCompareNumber(request.strictCompareNumber);
    translator.setStrictCompareString(request.strictCompareString);
    runTranslatedQuery(request, queryRenderer, translator);

    // Only defaults are applied here; unlike the plan path, no transaction manager is consulted.
    if (request.execute)
      TransactionManager.applyDefaults(options);
  }

  private void executeQueryPlan(
    QueryRequest request,
    Hashtable<String, TableSchema> schema,
    SchemaCache schemaCache,
    BatchRowReader keys,
    int batchCount,
    int batchIndex) throws PrefixedException
  {
    QueryOptions queryRenderer = new N1qlQueryType();

    // True when any of insert, upsert, update or delete is present; with a null query it stays
    // false and the select formatter is used.
    boolean containsDML = false;
    if (query != null)
      containsDML = (query.getInsert() != null) ||
        (query.getUpsert() != null) ||
        (query.getUpdate() != null) ||
        (query.getDelete() != null);

    LegacyStatementFormatter selectFormatter = null;
    CouchbaseDmlQuery dml = null;
    if (containsDML)
      {
        dml = new CouchbaseDmlQuery(queryRenderer, schema, schemaCache);
        queryRenderer.setTranslator(dml);
      }
    else
      {
        selectFormatter = new LegacyStatementFormatter(queryRenderer, schema, schemaCache);
        queryRenderer.setTranslator(selectFormatter);
      }

    InsertStatement insert = null;
    DeleteStatement delete = null;
    // The insert and delete targets are picked only when executing; an upsert stands in when there
    // is no insert.
    if (request.execute && containsDML)
      {
        insert = (query.getInsert() == null) ? query.getUpsert() : query.getInsert();
        delete = query.getDelete();
      }

    // A column mapping is built only when prepareSchemas found batch keys in a temp source table.
    if (containsDML && keys != null && (insert != null || delete != null))
      {
        ColumnMapping mapping = null;

        if (insert != null)
          {
            TableRef target = insert.getTable();

            mapping = new ColumnMapping(keys, (insert.getSelect().getColumns()), (insert.getColumns()), null, null, true);

            boolean allColumns = false;
            TableSchema tschema = schema.get(target.getName().toLowerCase());
            ExpressionList list = insert.getColumns();
            // An insert with no column list gets every schema column appended to the returned
            // list, and the mapping then goes by position.
            if (list.size() == 0)
              {
                allColumns = true;
                for (int i = 0; i < tschema.getColumnCount(); i++)
                  list.add(new Identifier(target, tschema.getColumnName(i)));
              }

            for (int i=0; i< list.size(); i++)
              {
                if (allColumns)
                  mapping.columns[i]= tschema.getColumnAt(i);
                else
                  {
                    try
                      {
                        // A name missing from the schema makes getColumn throw, and a synthetic
                        // column built from the name and periods separator takes its place.
                        mapping.columns[i]= tschema.getColumn(((SelectColumn)list.get(i)).getName());
                      }
                    catch (Exception e)
                      {
                        mapping.columns[i] = CouchbaseQueryTranslator.createSyntheticColumn(target, (((SelectColumn)list.get(i)).getName()), request.periodsSeparator);
                      }
                  }
              }
          }
        else if (delete != null)
          mapping = new ColumnMapping(keys, (delete.getSelectSource().getColumns()), (delete.getSelectSource().getColumns()), delete.getFilter(), connection, true);
        // For deletes, each mapping column is then replaced by the delete table's schema column
        // with the same name, in mapping order.
        if (delete != null)
          for (int i=0; i< mapping.columns.length; i++)
            mapping.columns[i] = schema.get(delete.getTable().getName().toLowerCase()).getColumn(mapping.columnNames[i]);

        // dml is non-null here because this block runs only when containsDML is true.
        dml.setBatch(keys, batchCount, batchIndex);
        dml.setTableInfo(mapping);
      }

    if (containsDML)
      {
        dml.setInsertNulls(request.insertNullValues);
        dml.setUpdateNulls(request.updateNullValues);
        dml.setPathSeparator(request.periodsSeparator);
        dml.setChildSeparator(request.childSeparator);
        dml.setDataverseSeparator(request.dataverseSeparator);
        dml.setStrictCompareBoolean(request.strictCompareBoolean);
        dml.setStrictCompareDate(request.strictCompareDate);
        dml.setStrictCompareNumber(request.strictCompareNumber);
        dml.setStrictCompareString(request.strictCompareString);
        dml.setTtlExposed(request.exposeTtl);
        runTranslatedQuery(request, queryRenderer, dml);
      }
    else
      {
        selectFormatter.setPathSeparator(request.periodsSeparator);
        selectFormatter.setChildSeparator(request.childSeparator);
        selectFormatter.setDataverseSeparator(request.dataverseSeparator);
        selectFormatter.setStrictCompareBoolean(request.strictCompareBoolean);
        selectFormatter.setStrictCompareDate(request.strictCompareDate);
        selectFormatter.setStrictCompareNumber(request.strictCompareNumber);
        selectFormatter.setStrictCompareString(request.strictCompareString);
        selectFormatter.setTtlExposed(request.exposeTtl);
        runTranslatedQuery(request, queryRenderer, selectFormatter);
      }

    // Generated keys and the child count are read only when batch keys had at least one row;
    // otherwise both fields keep their earlier values.
    if (containsDML && keys != null && keys.getCount() > 0)
      {
        columnNames = dml.getGeneratedKeys();
        insertedChildCount = dml.getChildKeyCount();
      }

    if (request.execute)
      {
        // With a transaction, the transaction manager prepares the request; without one, only
        // defaults are applied.
        TransactionManager transactionManager = getTransaction();
        if (transactionManager != null)
          transactionManager.prepareRequest(context, options);
        else
          TransactionManager.applyDefaults(options);
      }
  }

  // Looks the name up in the node, then in its subqueries and linked tables.
  private TableRef findTable(String name, ParsedStatement node)
  {
    TableRef table = node.findTable(name);
    if (table != null)
      return table;

    // The fallback search covers only FROM-list statements. For each table and join, it searches
    // the table's own subquery and then the nearest subquery ancestor. It stops climbing at that
    // first subquery ancestor even when nothing is found there.
    if (node instanceof FromListStatement)
      {
        FromListStatement fromList = (FromListStatement)node;
        for (TableRef item : fromList.getTables())
          {
            if (item.isSubquery())
              {
                TableRef found = findTable(name, item.getSubquery());
                if (found != null)
                  return found;
              }

            while (item.hasParent())
              {
                item = item.getParent();
                if (item.isSubquery())
                  {
                    TableRef found = findTable(name, item.getSubquery());
                    if (found != null)
                      return found;

                    break;
                  }
              }
          }

        for (JoinClause jc : fromList.getJoins())
          {
            TableRef item = jc.getTable();
            if (item.isSubquery())
              {
                TableRef found = findTable(name, item.getSubquery());
                if (found != null)
                  return found;
              }

            while (item.hasParent())
              {
                item = item.getParent();
                if (item.isSubquery())
                  {
                    TableRef found = findTable(name, item.getSubquery());
                    if (found != null)
                      return found;

                    break;
                  }
              }
          }
      }

    return null;
  }

  /**
   * Loads the schemas the statement needs, finds batch keys, and hands off to one of the two
   * translation paths. Returns true only when executing an insert or upsert from a select, or a
   * delete with a select source; execute then builds result rows from generated keys.
   */
  boolean prepareSchemas(QueryRequest request, int batchCount, int batchIndex) throws PrefixedException
  {
    Hashtable<String, TableSchema> querySchemas = null;
    SchemaCache schemaCache = null;
    BatchRowReader keys = null;

    boolean mutating = false;
    boolean requiresKeys = false;
    QueryNode insertTarget = null;
    QueryNode deleteTarget = null;

    if (request.execute)
      {
        // An insert counts as mutating only when it has a select as its source.
        InsertStatement insert = (query.getInsert() == null) ? query.getUpsert() : query.getInsert();
        mutating = (insert != null && insert.getSelect() != null);
        insertTarget = mutating ? insert.getSelect() : null;

        DeleteStatement delete = query.getDelete();
        requiresKeys = (delete != null && delete.getSelectSource() != null);
        deleteTarget = requiresKeys ? delete.getSelectSource() : null;
      }

    try
      {
        querySchemas = request.connection.getSchemas(request.statement);

        // Schemas of the insert's select source are merged in, replacing entries with the same
        // key, unless the source is a temp table.
        if (insertTarget != null && insertTarget.getTable()!=null && !TableNames.isTempTable(insertTarget.getTable().getName()))
          {
            Hashtable<String, TableSchema> subSchema = request.connection.getSchemas(insertTarget);
            Enumeration keyList = subSchema.keys();
            while (keyList.hasMoreElements())
              {
                String key = (String)keyList.nextElement();
                TableSchema subtable = subSchema.get(key);
                querySchemas.put(key, subtable);
              }
          }

        // The Analytics flag compares the service name ignoring case; collections are treated as
        // tables whenever a dataverse is configured.
        schemaCache = new SchemaCache(StringUtil.equalsIgnoreCase(request.service, "Analytics"), logger);
        schemaCache.setFlavorSeparator(request.flavorSeparator);
        schemaCache.setChildSeparator(request.childSeparator);
        schemaCache.setDataverseSeparator(request.dataverseSeparator);
        schemaCache.setCollectionAsTable(request.dataverse != null);

        schemaCache.setDefaultNames(request.dataverse);
        Enumeration tableNames = querySchemas.keys();
        while (tableNames.hasMoreElements())
          {
            String key = (String)tableNames.nextElement();
            // Temp and system tables are skipped, as are names that resolve to derived sources or
            // to generated nested or values tables. Names not found in the statement are still
            // loaded.
            if ((!TableNames.isTempTable(key)) && !TableNames.isSystemTable(key))
              {
                TableRef table = findTable(key, request.statement);
                if (table != null)
                  {
                    if (table.getDerivedSource() != null)
                      continue;

                    // For example, a table named nested_query_1 becomes NESTED_QUERY_1 and is
                    // skipped.
                    String alias = table.getName().toUpperCase();
                    if (alias.startsWith("NESTED_QUERY") ||
                        alias.startsWith("NESTED_JOIN") ||
                        alias.startsWith("VALUES_DERIVED_TABLE"))
                      continue;
                  }

                schemaCache.loadTablePath(request.connection, key);
              }
          }
      }
    catch (Exception e1)
      {
        // Any failure in this block, including a failure while loading table paths, is wrapped as
        // a metadata error.
        throw ErrorWrapper.wrap(e1, new ErrorDetails(ErrorCategory.METADATA,
                                                                            0,
                                                                            "Could not retrieve schemas from query: " + StringUtil.getMessage(e1)));
      }

    if (request.execute && (insertTarget != null || deleteTarget != null))
      {
        ResultWriter rwriter = request.connection.getResultWriter();
        TableRef table = null;
        if (insertTarget != null)
          table = insertTarget.getTable();
        else if (deleteTarget != null)
          table = deleteTarget.getTable();

        // Keys are read only when the source table is a temp table; otherwise keys stays null and
        // executeQueryPlan builds no mapping.
        if (TableNames.isTempTable(table.getName()))
          try
            {
              keys = rwriter.getKeys(table);
            }
          catch (Exception e) { throw ErrorWrapper.wrap(e, ErrorCategory.SQL); }
      }

    if (StringUtil.equalsIgnoreCase(request.service, "analytics"))
      executeSimpleQuery(request, querySchemas, schemaCache);
    else
      executeQueryPlan(request, querySchemas, schemaCache, keys, batchCount, batchIndex);

    return mutating || requiresKeys;
  }

  // A statement to run on the connection, as a program's statement runs
  public DriverStatement execute(ConnectionInfo connection, SqlStatement statement) throws Exception
  {
    // Wraps the statement in a context with index 0.
    return new DriverStatement(connection, new StatementContext(statement, 0));
  }

  @Override
  public void execute(RequestContext cc) throws PrefixedException
  {
    configure(cc);
    // Two separate flags are read: describe-only from the statement object and schema-only from
    // the behavior bits.
    boolean schemaOnly = ((StatementFlag)cc.getObject("statement")).isDescribeOnly();
    query = (SqlStatement)cc.getObject("query");
    int behaviorFlag = ((Integer)cc.getObject("behavior")).intValue();

    QueryRequest request = new QueryRequest();
    request.execute = true;
    String scheme = options.getValue("TypeDetectionScheme");
    // Type detection stays on unless the scheme equals "none", ignoring case.
    request.typeDetection = !StringUtil.equalsIgnoreCase(scheme, "none");
    request.connection = (ConnectionInfo)cc.getObject("connection");
    request.statement = query.getStatement();
    request.service = options.getValue("CouchbaseService");
    request.dataverse = parseDataverse(options.getValue("Dataverse"));
    request.periodsSeparator = options.getValue("PeriodsSeparator");
    request.childSeparator = options.getValue("ChildSeparator");
    request.flavorSeparator = options.getValue("FlavorSeparator");
    request.dataverseSeparator = options.getValue("DataverseSeparator");
    // These four switches match "true" exactly, with case; the toBoolean options below fall back
    // to the given defaults.
    request.strictCompareBoolean = options.getValue("StrictCompareBoolean").equals("true");
    request.strictCompareDate = options.getValue("StrictCompareDate").equals("true");
    request.strictCompareNumber = options.getValue("StrictCompareNumber").equals("true");
    request.strictCompareString = options.getValue("StrictCompareString").equals("true");
    request.insertNullValues = StringUtil.toBoolean(options.getValue("InsertNullValues"), true);
    request.updateNullValues = StringUtil.toBoolean(options.getValue("UpdateNullValues"), true);
    request.exposeTtl = StringUtil.toBoolean(options.getValue("ExposeTTL"), false);
    request.flexibleSchemas = StringUtil.toBoolean(options.getValue("FlexibleSchemas"), false);
    request.schemaOnly = CommandBehavior.isSchemaOnly(behaviorFlag);
    request.maxColumnNameSize = StringUtil.toInt(options.getValue("MaxColumnNameSize"), -1);
    request.newChildJoinsMode = StringUtil.toBoolean(options.getValue("NewChildJoinsMode"), false);
    logger = request.connection.getLogger();

    boolean schemaDownloaded = false;
    StatementKind kind = query.getKind();
    // Only these four statement kinds count as mutating, and only when the statement is not
    // describe-only.
    boolean mutating = (!schemaOnly &&
                        (kind == StatementKind.INSERT ||
                         kind == StatementKind.UPSERT ||
                         kind == StatementKind.UPDATE ||
                         kind == StatementKind.DELETE));


    // Non-mutating statements first try to resume a saved iterator. The page index comes from
    // rows@next and defaults to 0. An exhausted iterator is closed, and the method returns without
    // running a new query.
    if (!mutating)
      {
        restoreState();
        if (iterator != null)
          {
            int pageIndex = StringUtil.toInt(context.getValue("rows@next"),0);
            boolean more = iterator.hasNext();
            if (more)
              emitPage(pageIndex);
            else
              closeIterator();

            return;
          }
      }

    if (schemaOnly)
      sendSchemaRequest(request.typeDetection);
    else
      {
        TableRef target = ParallelInsertWorker.findInsertTarget(query);
        int threadCount = -1;
        // -1 means no parallel insert; any other count sends the whole statement through
        // fetchRows, which then returns.
        if (target != null)
          threadCount = ParallelInsertWorker.resolveThreadCount(connection, target);
        if (threadCount != -1)
          {
            fetchRows(request, threadCount);
            return;
          }

        // A single batch: count 1, index 0.
        schemaDownloaded = prepareSchemas(request, 1, 0);
      }

    ResultStreamHandler streamHandler = new ResultStreamHandler();
    if (mutating)
      {
        ColumnDescriptor[] returnedRows = null;
        PrefixedException requestError = null;

        // The error is held so rows can still be built when schemas were downloaded; otherwise it
        // is rethrown below.
        try
          {
            returnedRows = cc.execute(streamHandler, options);
          }
        catch (PrefixedException caught)
          {
            requestError = caught;
          }

        String documentId = documentIdField(request.periodsSeparator);
        HashMap returnedIds = new HashMap();
        boolean gotRows = (returnedRows != null);
        int count = 0;
        // Only rows that pass isSchemaChildTable are counted and have their ids collected. Each
        // row is counted, but duplicate ids collapse in the map, so two rows sharing one id give
        // count 2 and one map entry.
        if (gotRows)
          for (ColumnDescriptor cr : returnedRows)
            if (isSchemaChildTable(cr))
              {
                String returnedId = cr.getValue(documentId);
                returnedIds.put(returnedId, returnedId);
                count++;
              }

        if (schemaDownloaded)
          {
            emitResultRows(request, returnedIds, requestError);
          }
        else
          {
            if (requestError != null)
              throw requestError;

            // The affected row count is the number of qualifying rows, flushed before the rows
            // themselves.
            cc.put("@affectedrows", ""+count);
            cc.flush();

            for (ColumnDescriptor cr : returnedRows)
              if (isSchemaChildTable(cr))
                {
                  cc.getCurrentRow().setOverwrite(true);
                  cc.getCurrentRow().copyFrom(cr);
                  cc.flush();
                }
          }
      }
    else
      {
        // The row buffer is turned on, a new iterator is opened and page 1 is emitted.
        options.set("userowbuffer","true");
        openIterator(streamHandler);
        emitPage(1);
      }
  }

  private void fetchRows(QueryRequest request, int threadCount) throws PrefixedException
  {
    String documentId = documentIdField(request.periodsSeparator);
    List statusColumns = request.connection.getResultWriter().getStatusColumns();

    // One cursor per batch index, each handled as one batch of threadCount.
    RowCursor[] fetches = new RowCursor[threadCount];
    int bufferSize = 1000;
    int timeout = StringUtil.toInt(options.getValue("Timeout"), 60);

    try
      {
        ColumnDescriptor configOptions = options;
        for (int i=0; i<fetches.length; i++)
          {
            // Each batch gets its own copy of the options, which prepareSchemas fills through the
            // options field; after the loop that field holds the last batch's copy.
            options = context.createProperties();
            options.setOverwrite(false); options.copyFrom(configOptions);
            prepareSchemas(request, threadCount, i);

            ParallelInsertWorker insertWorker = new ParallelInsertWorker(documentId,
                                                            columnNames,
                                                            insertedChildCount,
                                                            statusColumns);

            fetches[i] = context.createCursor(insertWorker, options);
            fetches[i].setPrefetch(1);
            fetches[i].setBatchSize(bufferSize);
            fetches[i].setTimeout(timeout);
            // Each cursor is asked for its first row right after creation.
            fetches[i].hasNext();
          }

        // Drain each fetch in turn until all of them are done.
        ArrayList rows  = new ArrayList();
        int activeCount = fetches.length;
        while (activeCount > 0)
          {
            boolean sleep = true;
            for (int i=0; i<fetches.length; i++)
              if (fetches[i] != null)
                {
                  if (fetches[i].isDone())
                    {
                      fetches[i] = null;
                      activeCount--;
                    }
                  else
                    {
                      int drainedRows = 0;
                      // At most bufferSize rows are taken from one cursor per pass, so cursors
                      // take turns; three cursors with 2500 rows each need three passes.
                      while (fetches[i].hasNext() && drainedRows < bufferSize)
                        {
                          rows.add(statusRow(fetches[i].next(), statusColumns));
                          sleep = false;
                          drainedRows++;
                        }
                    }
                }

            // Waits 250 ms only when a whole pass drained nothing and cursors remain.
            if (activeCount > 0 && sleep)
              ConcurrentUtil.waitWithTimeout(this, 250);
          }

        // Rows are written only after every cursor is done; the first write failure stops the loop
        // and is wrapped.
        ResultWriter rwriter = request.connection.getResultWriter();
        Iterator iter = rows.iterator();
        while (iter.hasNext())
          try
            {
              rwriter.writeRow(ResultWriter.ROW_MARKER , (Vector)iter.next());
            }
          catch (Exception e1)
            {
              throw ErrorWrapper.wrap(e1,
                                   new ErrorDetails(ErrorCategory.DATA_SOURCE,
                                                    0,
                                                    "Failed to create results row: " + StringUtil.getMessage(e1)));
            }
      }
    finally
      {
        // Any cursor still open is closed, even after an exception; finished cursors were already
        // set to null.
        for (RowCursor fetch : fetches)
          if (fetch != null)
            fetch.close();
      }
  }

  private void emitResultRows(QueryRequest request, HashMap returnedIds, PrefixedException requestError) throws PrefixedException
  {
    ResultWriter rwriter = request.connection.getResultWriter();
    boolean hasInsert = (query.getInsert() != null || query.getUpsert() != null);
    // errorMsg stays null when the request succeeded.
    String errorMsg =  (requestError == null) ? null : StringUtil.getMessage(requestError);
    ArrayList<Vector> rows = buildResultRows(hasInsert, columnNames, insertedChildCount, returnedIds, errorMsg);
    Iterator iter = rows.iterator();
    while (iter.hasNext())
      try
        {
          rwriter.writeRow( ResultWriter.ROW_MARKER ,(Vector)iter.next());
        }
      catch (Exception e1)
        {
          throw ErrorWrapper.wrap(e1,
                                       new ErrorDetails(ErrorCategory.DATA_SOURCE,
                                                        0,
                                                        "Failed to create results row: " + StringUtil.getMessage(e1)));
        }
  }

  // A worker's status row as the values of the status columns, in their order
  private static Vector statusRow(ColumnDescriptor row, List statusColumns) throws PrefixedException
  {
    Vector values = new Vector();
    for (Object column : statusColumns)
      values.add(row.getValue(((Argument)column).getName()));
    return values;
  }
}
