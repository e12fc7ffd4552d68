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
  private SqlStatement query;
  private ArrayList<String> columnNames;
  private int rowIndex;
  private ArrayList<Object> resultRows;
  private Logger logger;

  public ArrayList<Object> getResultRows()
  {
    return resultRows;
  }

  @Override
  public String getDescription()
  {
    return "";
  }

  private void sendSchemaRequest(boolean detectTypes) throws PrefixedException
  {
    options.set("query", query.getSql());
    options.set("mode", "data,schema");
    options.set("typedetection", detectTypes ? "true" : "false");
    TransactionManager.applyDefaults(options);
  }

  private void runTranslatedQuery(
    QueryRequest request,
    QueryOptions qtype,
    ExpressionWriter translator) throws PrefixedException
  {
    QueryNode2 normalized = request.statement;
    if (normalized instanceof QueryNode && request.execute)
      normalized = QueryRewriter.rewrite((QueryNode)normalized);

    translator.setLenientSchema(request.flexibleSchemas );
    translator.setCollectErrors(!request.execute );
    translator.setEnhancedSql(request.newChildJoinsMode );
    String generatedSql = null;

    try
      {
        qtype.build(normalized);
        generatedSql = qtype.getQuery();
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
        resultRows = translator.getCollectedErrors();
      }

    if (request.execute)
      {
        if (logger != null)
          {
            logger.log(2, LogCategory.TRANSLATION, "Finished translating input query into Couchbase syntax.");
            logger.log(2, LogCategory.TRANSLATION, Messages.format("Normalized input query: [{0}].", new String[]{normalized.toString()}));
            if (normalized instanceof InsertStatement || normalized instanceof UpdateStatement)
              logger.log(3, LogCategory.TRANSLATION, Messages.format("Output query: [{0}].", new String[]{generatedSql}));
            else
              logger.log(2, LogCategory.TRANSLATION, Messages.format("Output query: [{0}].", new String[]{generatedSql}));
          }

        options.set("query", generatedSql);
        options.set("mode", "data,schema");
        options.set("typedetection", request.typeDetection ? "true" : "false");
        options.set("truncatecolumnnames", "" + request.maxColumnNameSize );
        options.set("schemaonly", request.schemaOnly ? "true" : "false");
        if (normalized.needsJoinIndexes())
          options.set("usejoinindexes", "true");

        ArrayList outlist = translator.getProjections();
        for (int i=0; i<outlist.size(); i++)
          {
            ProjectionEntry output = (ProjectionEntry)outlist.get(i);
            if (output.table != null)
              options.set("tableorder", output.table, i);
            options.set("columnorder", output.columnName, i);
            options.set("typeoverride", output.typeOverride +"", i);
          }

        String docAlias = translator.getDocumentAlias();
        if (!StringUtil.isNullOrEmpty(docAlias))
          options.set("documentattribute", docAlias );
      }
  }

  private void executeSimpleQuery(
    QueryRequest request,
    Hashtable<String, TableSchema> schema,
    SchemaCache schemaCache) throws PrefixedException
  {
    QueryOptions qtype = new DefaultQueryOptions();
    N1qlTranslator translator = new N1qlTranslator(qtype, schema, schemaCache);
    qtype.setTranslator(translator);

    translator.setPathSeparator(request.periodsSeparator);
    translator.setChildSeparator(request.childSeparator);
    translator.setDataverseSeparator(request.dataverseSeparator);
    translator.setStrictCompareBoolean(request.strictCompareBoolean);
    translator.setStrictCompareDate(request.strictCompareDate);
    translator.setStrictCompareNumber(request.strictCompareNumber);
    translator.setStrictCompareString(request.strictCompareString);
    runTranslatedQuery(request, qtype, translator);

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
    QueryOptions qtype = new N1qlQueryType();

    boolean containsDML = false;
    if (query != null)
      containsDML = (query.getInsert() != null) ||
        (query.getUpsert() != null) ||
        (query.getUpdate() != null) ||
        (query.getDelete() != null);

    LegacyStatementFormatter sqpp = null;
    CouchbaseDmlQuery dml = null;
    if (containsDML)
      {
        dml = new CouchbaseDmlQuery(qtype, schema, schemaCache);
        qtype.setTranslator(dml);
      }
    else
      {
        sqpp = new LegacyStatementFormatter(qtype, schema, schemaCache);
        qtype.setTranslator(sqpp);
      }

    InsertStatement insert = null;
    DeleteStatement delete = null;
    if (request.execute && containsDML)
      {
        insert = (query.getInsert() == null) ? query.getUpsert() : query.getInsert();
        delete = query.getDelete();
      }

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
                        mapping.columns[i]= tschema.getColumn(((SelectColumn)list.get(i)).getName());
                      }
                    catch (Exception e)
                      {
                        mapping.columns[i] = ExpressionWriter.createSyntheticColumn(target, (((SelectColumn)list.get(i)).getName()), request.periodsSeparator);
                      }
                  }
              }
          }
        else if (delete != null)
          mapping = new ColumnMapping(keys, (delete.getSelectSource().getColumns()), (delete.getSelectSource().getColumns()), delete.getFilter(), connection, true);
        if (delete != null)
          for (int i=0; i< mapping.columns.length; i++)
            mapping.columns[i] = schema.get(delete.getTable().getName().toLowerCase()).getColumn(mapping.columnNames[i]);

        dml.setBatch(keys, batchCount, batchIndex);
        dml.setTableInfo(mapping);
      }

    if (containsDML)
      {
        dml.setNestedPaths(request.insertNullValues);
        dml.setMissingAllowed(request.updateNullValues);
        dml.setPathSeparator(request.periodsSeparator);
        dml.setChildSeparator(request.childSeparator);
        dml.setDataverseSeparator(request.dataverseSeparator);
        dml.setStrictCompareBoolean(request.strictCompareBoolean);
        dml.setStrictCompareDate(request.strictCompareDate);
        dml.setStrictCompareNumber(request.strictCompareNumber);
        dml.setStrictCompareString(request.strictCompareString);
        dml.setKeyPreference(request.exposeTtl);
        runTranslatedQuery(request, qtype, dml);
      }
    else
      {
        sqpp.setPathSeparator(request.periodsSeparator);
        sqpp.setChildSeparator(request.childSeparator);
        sqpp.setDataverseSeparator(request.dataverseSeparator);
        sqpp.setStrictCompareBoolean(request.strictCompareBoolean);
        sqpp.setStrictCompareDate(request.strictCompareDate);
        sqpp.setStrictCompareNumber(request.strictCompareNumber);
        sqpp.setStrictCompareString(request.strictCompareString);
        sqpp.setKeyPreference(request.exposeTtl);
        runTranslatedQuery(request, qtype, sqpp);
      }

    if (containsDML && keys != null && keys.getCount() > 0)
      {
        columnNames = dml.getGeneratedKeys();
        rowIndex = dml.getChildKeyCount();
      }

    if (request.execute)
      {
        TransactionManager tmgr = getTransaction();
        if (tmgr != null)
          tmgr.prepareRequest(context, options);
        else
          TransactionManager.applyDefaults(options);
      }
  }

  // Looks the name up in the node, then in its subqueries and linked tables.
  private TableRef findTable(String name, QueryNode2 node)
  {
    TableRef table = node.findTable(name);
    if (table != null)
      return table;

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

  boolean prepareSchemas(QueryRequest request, int batchCount, int batchIndex) throws PrefixedException
  {
    Hashtable<String, TableSchema> downloaded = null;
    SchemaCache schemaCache = null;
    BatchRowReader keys = null;

    boolean mutating = false;
    boolean requiresKeys = false;
    QueryNode insertTarget = null;
    QueryNode deleteTarget = null;

    if (request.execute)
      {
        InsertStatement insert = (query.getInsert() == null) ? query.getUpsert() : query.getInsert();
        mutating = (insert != null && insert.getSelect() != null);
        insertTarget = mutating ? insert.getSelect() : null;

        DeleteStatement delete = query.getDelete();
        requiresKeys = (delete != null && delete.getSelectSource() != null);
        deleteTarget = requiresKeys ? delete.getSelectSource() : null;
      }

    try
      {
        downloaded = request.connection.getSchemas(request.statement);

        if (insertTarget != null && insertTarget.getTable()!=null && !TableNames.isTempTable(insertTarget.getTable().getName()))
          {
            Hashtable<String, TableSchema> subSchema = request.connection.getSchemas(insertTarget);
            Enumeration keyList = subSchema.keys();
            while (keyList.hasMoreElements())
              {
                String key = (String)keyList.nextElement();
                TableSchema subtable = subSchema.get(key);
                downloaded.put(key, subtable);
              }
          }

        schemaCache = new SchemaCache(StringUtil.equalsIgnoreCase(request.service, "Analytics"), logger);
        schemaCache.setFlavorSeparator(request.flavorSeparator);
        schemaCache.setChildSeparator(request.childSeparator);
        schemaCache.setDataverseSeparator(request.dataverseSeparator);
        schemaCache.setCollectionAsTable(request.dataverse != null);

        schemaCache.setDefaultNames(request.dataverse);
        Enumeration tableNames = downloaded.keys();
        while (tableNames.hasMoreElements())
          {
            String key = (String)tableNames.nextElement();
            if ((!TableNames.isTempTable(key)) && !TableNames.isSystemTable(key))
              {
                TableRef table = findTable(key, request.statement);
                if (table != null)
                  {
                    if (table.getDerivedSource() != null)
                      continue;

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

        if (TableNames.isTempTable(table.getName()))
          try
            {
              keys = rwriter.getKeys(table);
            }
          catch (Exception e) { throw ErrorWrapper.wrap(e, ErrorCategory.SQL); }
      }

    if (StringUtil.equalsIgnoreCase(request.service, "analytics"))
      executeSimpleQuery(request, downloaded, schemaCache);
    else
      executeQueryPlan(request, downloaded, schemaCache, keys, batchCount, batchIndex);

    return mutating || requiresKeys;
  }

  // A statement to run on the connection, as a program's statement runs
  public DriverStatement execute(ConnectionInfo connection, SqlStatement statement) throws Exception
  {
    return new DriverStatement(connection, new StatementContext(statement, 0));
  }

  @Override
  public void execute(RequestContext cc) throws PrefixedException
  {
    configure(cc);
    boolean schemaOnly = ((StatementFlag)cc.getObject("statement")).isDescribeOnly();
    query = (SqlStatement)cc.getObject("query");
    int behaviorFlag = ((Integer)cc.getObject("behavior")).intValue();

    QueryRequest request = new QueryRequest();
    request.execute = true;
    String scheme = options.getValue("TypeDetectionScheme");
    request.typeDetection = !StringUtil.equalsIgnoreCase(scheme, "none");
    request.connection = (ConnectionInfo)cc.getObject("connection");
    request.statement = query.getStatement();
    request.service = options.getValue("CouchbaseService");
    request.dataverse = parseDataverse(options.getValue("Dataverse"));
    request.periodsSeparator = options.getValue("PeriodsSeparator");
    request.childSeparator = options.getValue("ChildSeparator");
    request.flavorSeparator = options.getValue("FlavorSeparator");
    request.dataverseSeparator = options.getValue("DataverseSeparator");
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
    boolean mutating = (!schemaOnly &&
                        (kind == StatementKind.INSERT ||
                         kind == StatementKind.UPSERT ||
                         kind == StatementKind.UPDATE ||
                         kind == StatementKind.DELETE));


    if (!mutating)
      {
        restoreState();
        if (iterator != null)
          {
            int retBuf = StringUtil.toInt(context.getValue("rows@next"),0);
            boolean more = iterator.hasNext();
            if (more)
              emitPage(retBuf);
            else
              closeIterator();

            return;
          }
      }

    if (schemaOnly)
      sendSchemaRequest(request.typeDetection);
    else
      {
        TableRef target = LocalViewQuery.findConnectionSettings(query);
        int threadCount = -1;
        if (target != null)
          threadCount = LocalViewQuery.resolveThreadCount((ConnectionInfo)connection, target);
        if (threadCount != -1)
          {
            fetchRows(request, threadCount);
            return;
          }

        schemaDownloaded = prepareSchemas(request, 1, 0);
      }

    ResultStreamHandler rsh = new ResultStreamHandler();
    if (mutating)
      {
        ColumnDescriptor[] crs = null;
        PrefixedException requestError = null;

        try
          {
            crs = cc.execute(rsh, options);
          }
        catch (PrefixedException caught)
          {
            requestError = caught;
          }

        String documentId = documentIdField(request.periodsSeparator);
        HashMap childs = new HashMap();
        boolean gotRows = (crs != null);
        int count = 0;
        if (gotRows)
          for (ColumnDescriptor cr : crs)
            if (isSchemaChildTable(cr))
              {
                String childname = cr.getValue(documentId);
                childs.put(childname, childname);
                count++;
              }

        if (schemaDownloaded)
          {
            emitResultRows(request, childs, requestError);
          }
        else
          {
            if (requestError != null)
              throw requestError;

            cc.put("@affectedrows", ""+count);
            cc.flush();

            for (ColumnDescriptor cr : crs)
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
        options.set("userowbuffer","true");
        openIterator(rsh);
        emitPage(1);
      }
  }

  private void fetchRows(QueryRequest request, int threadCount) throws PrefixedException
  {
    String documentId = documentIdField(request.periodsSeparator);
    List folders = request.connection.getResultWriter().getFolders();

    RowCursor[] fetches = new RowCursor[threadCount];
    int bufferSize = 1000;
    int timeout = StringUtil.toInt(options.getValue("Timeout"), 60);

    try
      {
        ColumnDescriptor configOptions = options;
        for (int i=0; i<fetches.length; i++)
          {
            options = context.createProperties();
            options.setOverwrite(false); options.copyFrom(configOptions);
            prepareSchemas(request, threadCount, i);

            LocalViewQuery query2 = new LocalViewQuery(documentId,
                                                            columnNames,
                                                            rowIndex,
                                                            folders);

            fetches[i] = context.createCursor(query2, options);
            fetches[i].setPrefetch(1);
            fetches[i].setBatchSize(bufferSize);
            fetches[i].setTimeout(timeout);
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
                      int bufrow = 0;
                      while (fetches[i].hasNext() && bufrow < bufferSize)
                        {
                          rows.add(statusRow(fetches[i].next(), folders));
                          sleep = false;
                          bufrow++;
                        }
                    }
                }

            if (activeCount > 0 && sleep)
              ConcurrentUtil.waitWithTimeout(this, 250);
          }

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
        for (RowCursor fetch : fetches)
          if (fetch != null)
            fetch.close();
      }
  }

  private void emitResultRows(QueryRequest request, HashMap childs, PrefixedException requestError) throws PrefixedException
  {
    ResultWriter rwriter = request.connection.getResultWriter();
    boolean hasInsert = (query.getInsert() != null || query.getUpsert() != null);
    String errorMsg =  (requestError == null) ? null : StringUtil.getMessage(requestError);
    ArrayList<Vector> rows = buildResultRows(hasInsert, columnNames, rowIndex, childs, errorMsg);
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
  private static Vector statusRow(ColumnDescriptor row, List folders) throws PrefixedException
  {
    Vector values = new Vector();
    for (Object column : folders)
      values.add(row.getValue(((Argument)column).getName()));
    return values;
  }
}
