/*
 * Implements Couchbase maintenance procedures behind a single execute entry point. execute
 * lowercases the operationname value, records a property for the operation and calls one builder.
 * Each builder reads inputs from this.context, checks them, writes settings into this.options and
 * returns a SchemaSource: a dedicated creator, deleter, flusher or search object, or a
 * ResultStreamHandler carrying a generated N1QL statement. execute then runs that source with
 * this.options and copies result rows into the request. parsePaths and finish share the jsonPaths
 * field, which parsePaths resets before reading a JSON value with this object as handler.
 */
package JalvaNix;

import java.util.ArrayList;

/*
 * SYNTAX:
 *   CALL [Prefix.]CreateBucket(OPTIONS);
 *   CALL [Prefix.]CreateScope(OPTIONS);
 *   CALL [Prefix.]CreateCollection(OPTIONS);
 *   CALL [Prefix.]DeleteBucket(OPTIONS);
 *   CALL [Prefix.]DeleteScope(OPTIONS);
 *   CALL [Prefix.]DeleteCollection(OPTIONS);
 *   CALL [Prefix.]FlushBucket(OPTIONS);
 *   CALL [Prefix.]ManageIndices(OPTIONS);
 *   CALL [Prefix.]ListIndices(OPTIONS);
 *   CALL [Prefix.]AddDocument(OPTIONS);
 *   CALL [Prefix.]CreateSearchIndex(OPTIONS);
 *   CALL [Prefix.]ExecuteSearchIndex(OPTIONS);
 */

public class CouchbaseProcedure
extends BaseProcedure
implements SchemaSource, OptionsAware
{
  /**
   * Scratch list appended to by finish; parsePaths assigns a new list on each call, so lists it
   * returned earlier keep their contents.
   */
  private ArrayList<String> jsonPaths;

  @Override
  public String getDescription()
  {
    return "";
  }

  @Override
  public void finish(RequestContext context)
  throws PrefixedException
  {
    // Appends the current row's json value to jsonPaths, which must already hold the list that
    // parsePaths created.
    jsonPaths.add(context.getCurrentRow().getValue("json"));

    //Initial options alterations
    context.getCurrentRow().remove("*");
  }

  // Verify the named option is set to one of the following.
  // If valid returns the option
  private String validateOption(String optionName, String[] validOptions)
  throws PrefixedException
  {
    // Matching ignores case and returns the spelling from validOptions, so "SASL" yields "sasl"
    // and callers can then compare with plain equals.
    String name = this.context.getValue(optionName);

    if(!StringUtil.isNullOrEmpty(name))
    {
      for(String validOption : validOptions)
      {
        if(StringUtil.equalsIgnoreCase(name, validOption))
          return validOption;
      }
    }

    // A missing, empty or unmatched value always ends here, so every option checked through this
    // method is mandatory for its caller; a bad authType gives "CreateBucket requires authType to
    // be one of: sasl, none".
    StringBuilder message = new StringBuilder();
    message.append(this.context.getValue("operationname"));
    message.append(" requires ");
    message.append(optionName);
    message.append(" to be one of: ");

    for(int i = 0; i < validOptions.length; i++)
    {
      if(i > 0)
        message.append(", ");

      message.append(validOptions[i]);
    }

    throw ErrorWrapper.create(
      new ErrorDetails.ErrorDetailsBuilder()
        .category(ErrorCategory.DATA_SOURCE)
        .message(message.toString())
        .build());
  }

  private void copyOption(String optionName)
  throws PrefixedException
  {
    // Copies the raw value under the same name with no check; each caller runs requireOption on
    // that name first.
    this.options.set(optionName, this.context.getValue(optionName));
  }

  private ArrayList<String> parsePaths(String value)
  throws PrefixedException
  {
    this.jsonPaths = new ArrayList<String>();

    // Null or empty input returns the fresh empty list without running the reader.
    if(StringUtil.isNullOrEmpty(value))
      return this.jsonPaths;

    JsonRowReader paths = new JsonRowReader(this.context);
    paths.setHandler(this);

    // Reads the input from the root path with this object as handler; the returned list holds only
    // what was appended during this read, because the field was reset above.
    paths.setPath("/"); paths.setInput(value); paths.read();
    return this.jsonPaths;
  }

  private SchemaSource createBucket()
  throws PrefixedException
  {
    requireOption("CreateBucket", "name");

    String name = this.context.getValue("name");
    // authType and bucketType are both mandatory here because validateOption throws on a missing
    // value.
    String authType = this.validateOption("authType", new String[] {"sasl", "none"});
    String bucketType = this.validateOption("bucketType", new String[] {"couchbase", "memcached"});
    String quota = this.context.getValue("ramQuotaMB");

    try
    {
      // The quota keeps its original text when it converts to at least 100; anything lower,
      // including the -1 default, or a thrown exception clears it, so "50" leads to the error
      // below while "256" is stored as "256".
      int iQuota = StringUtil.toInt(quota, -1);
  
      if(iQuota < 100)
        quota = null;
    }
    catch(Exception e)
    {
      quota = null;
    }

    if(quota == null)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("CreateBucket requires RAMQuotaMB to be an integer of at least 100")
          .build());
    }

    this.options.set("authType", authType);
    this.options.set("bucketType", bucketType);
    this.options.set("name", name);
    this.options.set("ramQuotaMB", quota);

    // Plain equals works since validateOption returned the exact spelling "sasl" or "none".
    if(authType.equals("sasl"))
    {
      if(!StringUtil.isNullOrEmpty(this.context.getValue("saslPassword")))
        this.options.set("saslPassword", this.context.getValue("saslPassword"));

      // With SASL authentication a proxy port is refused; the password, when present, has already
      // been copied.
      if(!StringUtil.isNullOrEmpty(this.context.getValue("ProxyPort")))
      {
        throw ErrorWrapper.create(
          new ErrorDetails.ErrorDetailsBuilder()
            .category(ErrorCategory.DATA_SOURCE)
            .code(327683)
            .message("CreateBucket can only accept ProxyPort when AuthType is 'none'")
            .build());
      }
    }
    else
    {
      // With authType none, a port outside 0 to 65535, such as 70000, is stored as a null
      // bucketProxyPort, and a conversion exception stores nothing.
      String port = this.context.getValue("ProxyPort");

      if(!StringUtil.isNullOrEmpty(port))
      {
        try
        {
          int iPort = StringUtil.toInt(port, -1);
      
          if(iPort < 0 || iPort > 65535)
            port = null;

          this.options.set("bucketProxyPort", port);
        }
        catch(Exception e) { }
      }

      if(!StringUtil.isNullOrEmpty(this.context.getValue("saslPassword")))
      {
        throw ErrorWrapper.create(
          new ErrorDetails.ErrorDetailsBuilder()
            .category(ErrorCategory.DATA_SOURCE)
            .code(327683)
            .message("CreateBucket can only accept SASLPassword when AuthType is 'sasl'")
            .build());
      }
    }

    // The remaining settings are optional: each is validated and stored only when supplied, in its
    // canonical spelling, so compressionMode "active" is stored as "Active".
    if(!StringUtil.isNullOrEmpty(this.context.getValue("evictionPolicy")))
    {
      String option = this.validateOption("evictionPolicy", new String[] {"fullEviction", "valueOnly"});
      this.options.set("evictionPolicy", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("flushEnabled")))
    {
      String option = this.validateOption("flushEnabled", new String[] {"0", "1"});
      this.options.set("flushEnabled", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("parallelDBAndViewCompaction")))
    {
      String option = this.validateOption("parallelDBAndViewCompaction", new String[] {"false", "true"});
      this.options.set("parallelDBAndViewCompaction", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("replicaIndex")))
    {
      String option = this.validateOption("replicaIndex", new String[] {"0", "1"});
      this.options.set("replicaIndex", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("replicaNumber")))
    {
      String option = this.validateOption("replicaNumber", new String[] {"0", "1", "2", "3"});
      this.options.set("replicaNumber", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("threadsNumber")))
    {
      String option = this.validateOption("threadsNumber", new String[] {"2", "3", "4", "5", "6", "7", "8"});
      this.options.set("threadsNumber", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("compressionMode")))
    {
      String option = this.validateOption("compressionMode", new String[] {"Off", "Passive", "Active"});
      this.options.set("compressionMode", option);
    }

    if(!StringUtil.isNullOrEmpty(this.context.getValue("conflictResolutionType")))
    {
      String option = this.validateOption("conflictResolutionType", new String[] {"lww", "seqno"});
      this.options.set("conflictResolutionType", option);
    }

    return new BucketCreator();
  }

  private SchemaSource createScope()
  throws PrefixedException
  {
    // Scope and collection operations are refused before any option check when the connection
    // lacks collection support.
    if(!supportsCollections)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("This procedure requires Couchbase 7 or later")
          .build());
    }

    requireOption("CreateScope", "bucket");
    requireOption("CreateScope", "name");
    copyOption("bucket");
    copyOption("name");

    return new ScopeCreator();
  }

  private SchemaSource createCollection()
  throws PrefixedException
  {
    if(!supportsCollections)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("This procedure requires Couchbase 7 or later")
          .build());
    }

    // All three names are required and copied unchanged into options.
    requireOption("CreateCollection", "bucket");
    requireOption("CreateCollection", "scope");
    requireOption("CreateCollection", "name");
    copyOption("bucket");
    copyOption("scope");
    copyOption("name");

    return new CollectionCreator();
  }

  private SchemaSource deleteBucket()
  throws PrefixedException
  {
    // Unlike the scope and collection deletes, bucket deletion has no collection-support check;
    // only the name is passed on.
    requireOption("DeleteBucket", "name");
    copyOption("name");

    return new BucketDeleter();
  }

  private SchemaSource deleteScope()
  throws PrefixedException
  {
    if(!supportsCollections)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("This procedure requires Couchbase 7 or later")
          .build());
    }

    requireOption("DeleteScope", "bucket");
    requireOption("DeleteScope", "name");
    copyOption("bucket");
    copyOption("name");

    return new ScopeDeleter();
  }

  private SchemaSource deleteCollection()
  throws PrefixedException
  {
    if(!supportsCollections)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("This procedure requires Couchbase 7 or later")
          .build());
    }

    requireOption("DeleteCollection", "bucket");
    requireOption("DeleteCollection", "scope");
    requireOption("DeleteCollection", "name");
    copyOption("bucket");
    copyOption("scope");
    copyOption("name");

    return new CollectionDeleter();
  }

  private SchemaSource flushBucket()
  throws PrefixedException
  {
    requireOption("FlushBucket", "name");
    copyOption("name");

    return new BucketFlusher();
  }

  private SchemaSource createSearchIndex()
  throws PrefixedException
  {
    // Both inputs are passed through as given; the index definition is not parsed here.
    requireOption("CreateSearchIndex", "SearchIndex");
    requireOption("CreateSearchIndex", "SearchIndexName");

    copyOption("SearchIndex");
    copyOption("SearchIndexName");

    return new SearchIndexCreator();
  }

  private SchemaSource executeSearchIndex()
  throws PrefixedException
  {
    requireOption("ExecuteSearchIndex", "QueryRequest");
    requireOption("ExecuteSearchIndex", "SearchIndexName");

    copyOption("QueryRequest");
    copyOption("SearchIndexName");

    return new SearchIndexExecutor();
  }

  private SchemaSource manageIndices()
  throws PrefixedException
  {
    StringBuilder query = new StringBuilder();

    // Empty inputs become null, and the later name != null test relies on this to leave out an
    // empty name.
    String bucket = StringUtil.defaultIfEmpty(this.context.getValue("BucketName"), null);
    String scope = StringUtil.defaultIfEmpty(this.context.getValue("ScopeName"), null);
    String collection = StringUtil.defaultIfEmpty(this.context.getValue("CollectionName"), null);
    String name = StringUtil.defaultIfEmpty(this.context.getValue("Name"), null);

    // Action is mandatory; IsPrimary falls back to true and NumReplica to 0, so a call with only
    // Action and BucketName manages the primary index.
    String action = this.validateOption("Action", new String[] {"create", "drop"});
    boolean isPrimary = StringUtil.toBoolean(this.context.getValue("IsPrimary"), true);
    int numReplicas = StringUtil.toInt(this.context.getValue("NumReplica"), 0);

    boolean hasScope = !StringUtil.isNullOrEmpty(scope);
    boolean hasCollection = !StringUtil.isNullOrEmpty(collection);

    if((hasScope || hasCollection) && !this.supportsCollections)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(327683)
          .message("ScopeName and CollectionName require Couchbase 7 or later")
          .build());
    }

    // Scope and collection must come as a pair: giving only ScopeName, for example, fails with
    // code 393219.
    if((hasScope || hasCollection) && (!hasScope || !hasCollection))
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(393219)
          .message("ScopeName and CollectionName must be provided together")
          .build());
    }

    // Each call resets jsonPaths, so the three lists are separate objects; absent inputs give
    // empty lists.
    ArrayList<String> expressions = this.parsePaths(this.context.getValue("Expressions"));
    ArrayList<String> filters = this.parsePaths(this.context.getValue("Filters"));
    ArrayList<String> nodes = this.parsePaths(this.context.getValue("Nodes"));

    // GSI is used unless IndexType is given, in which case it must be GSI or VIEW.
    String type = "GSI";

    if(!StringUtil.isNullOrEmpty(this.context.getValue("IndexType")))
      type = this.validateOption("IndexType", new String[] {"GSI", "VIEW"});

    if(StringUtil.isNullOrEmpty(bucket))
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(393219)
          .message("ManageIndices requires a BucketName")
          .build());
    }

    if(!isPrimary && StringUtil.isNullOrEmpty(name))
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(393219)
          .message("ManageIndices requires a Name when IsPrimary = false")
          .build());
    }

    // Only a non-primary CREATE needs expressions; a DROP needs just the name.
    if(!isPrimary && expressions.size() == 0 && action.equals("create"))
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.SQL)
          .code(393219)
          .message("ManageIndices requires one or more Expressions when Action = 'CREATE' and IsPrimary = false")
          .build());
    }

    //Quote each part of the keyspace path
    String keyspacePath = BaseProcedure.quoteIdentifier(bucket);

    // Parts are quoted one by one and joined with dots, so bucket b, scope s and collection c give
    // the quoted b, s and c as b.s.c; scope and collection are both present or both absent at this
    // point.
    if(hasScope)
      keyspacePath += "." + BaseProcedure.quoteIdentifier(scope);

    if(hasCollection)
      keyspacePath += "." + BaseProcedure.quoteIdentifier(collection);

    if(action.equals("drop"))
    {
      query.append("DROP");

      // Only a primary index with no name uses DROP PRIMARY INDEX ON path; a primary index given a
      // name is dropped by name like any other.
      if(isPrimary && StringUtil.isNullOrEmpty(name))
      {
        query.append(" PRIMARY INDEX ON ");
        query.append(keyspacePath);
      }
      else 
      {
        //Append name
        if(StringUtil.isNullOrEmpty(collection))
        {
          query.append(" INDEX ");
          query.append(keyspacePath);
          query.append(".");
          query.append(BaseProcedure.quoteIdentifier(name));
        }
        else
        {
          // With a collection the path is prefixed with default:, giving DROP INDEX
          // default:b.s.c.name USING GSI in quoted form; without one it is DROP INDEX b.name USING
          // GSI.
          query.append(" INDEX default:");
          query.append(keyspacePath);
          query.append(".");
          query.append(BaseProcedure.quoteIdentifier(name));
        }
      }

      //Append type
      query.append(" USING ").append(type);
    }
    else if(action.equals("create"))
    {
      //CREATE
      query.append("CREATE");

      // A primary create yields CREATE PRIMARY INDEX [name] ON path USING type, with no expression
      // list, filters or WITH clause.
      if(isPrimary)
        query.append(" PRIMARY");

      query.append(" INDEX");

      //Append name if supplied
      if(name != null)
      {
        query.append(" ").append(BaseProcedure.quoteIdentifier(name));
      }

      //ON bucket
      query.append(" ON ");
      query.append(keyspacePath);

      //Support only non-primary index
      if(!isPrimary)
      {
        //Add expressions
        boolean isFirst = true;
        // Expressions are written verbatim, comma-separated inside parentheses; filters follow as
        // WHERE f1 AND f2, also verbatim.
        query.append("(");

        for(String expr : expressions)
        {
          if(!isFirst)
          {
            query.append(", ");
          }

          isFirst = false;
          query.append(expr);
        }

        query.append(")");

        //Add filters
        isFirst = true;
        for(String filter : filters)
        {
          if(isFirst)
          {
            query.append(" WHERE ");
          }
          else
          {
            query.append(" AND ");
          }

          isFirst = false;
          query.append(filter);
        }
      }

      //Append type
      query.append(" USING ").append(type);

      //Append with added parameters if any
      if(!isPrimary && (numReplicas > 0 || nodes.size() > 0))
      {
        //Append WITH for non-primary when required
        query.append(" WITH {");
        // The WITH object is added only for a non-primary index with replicas above 0 or at least
        // one node, so NumReplica 2 and nodes h1, h2 give WITH {"num_replica": 2, "nodes": [...]}
        // with each node passed through quoteJson.
        boolean added = false;

        //Add replica count
        if(numReplicas > 0)
        {
          added = true;
          query.append("\"num_replica\": " + numReplicas);
        }

        //Add nodes
        if(nodes.size() > 0)
        {
          if(added)
            query.append(", ");

          query.append("\"nodes\": [");

          boolean isFirst = true;
          for(String node : nodes)
          {
            if(!isFirst)
            {
              query.append(", ");
            }

            isFirst = false;

            // An empty result from quoteJson is replaced by an empty JSON string so the array
            // keeps one element per node.
            query.append(StringUtil.defaultIfEmpty(StringUtil.quoteJson(node), "\"\""));
          }

          query.append("]");
        }

        query.append("}");
      }
    }

    // The generated statement is handed on through options rather than run here; defaults are
    // applied after these settings.
    this.options.set("CouchbaseService", "N1QL");
    this.options.set("mode", "data");
    this.options.set("query", query.toString());
    this.options.set("pushsuccess", "true");

    TransactionManager.applyDefaults(this.options);
    return new ResultStreamHandler();
  }

  private SchemaSource listIndices()
  throws PrefixedException
  {
    this.options.set("CouchbaseService", "N1QL");
    this.options.set("mode", "data");
    // The IFMISSINGORNULL and IFMISSING wrappers supply NULL, an empty array or false for the
    // wrapped fields when an index entry lacks them.
    this.options.set("query", "SELECT `id`, `datastore_id`, `namespace_id`, IFMISSINGORNULL(`bucket_id`, NULL) AS `bucket_id`, IFMISSINGORNULL(`scope_id`, NULL) AS `scope_id`, `keyspace_id`, IFMISSINGORNULL(`index_key`, []) AS `index_key`, IFMISSING(`condition`, null) AS `condition`, IFMISSINGORNULL(`is_primary`, false) AS `is_primary`, `name`, `state`, `using` FROM system:indexes");
    this.options.set("FlattenObjects", "false");
    this.options.set("FlattenArrays", "0");

    TransactionManager.applyDefaults(this.options);
    return new ResultStreamHandler();
  }

  private SchemaSource addDocument()
  throws PrefixedException
  {
    // BucketName is required and becomes the UPSERT target.
    requireOption("AddDocument", "BucketName");

    String bucket = StringUtil.defaultIfEmpty(this.context.getValue("BucketName"), null);
    String sourceTable = this.context.getValue("SourceTable");
    String id = this.context.getValue("ID");
    String document = this.context.getValue("Document");

    boolean hasID = !StringUtil.isNullOrEmpty(id);
    boolean hasTable = !StringUtil.isNullOrEmpty(sourceTable);

    // Exactly one source is accepted, an ID or a SourceTable; a Document alone counts as neither.
    if(!hasID && !hasTable)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(393219)
          .message("Either a SourceTable or ID and Document must be provided")
          .build());
    }

    if(hasID && hasTable)
    {
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .code(393219)
          .message("Either a SourceTable or ID and Document must be provided, not both")
          .build());
    }

    StringBuilder query = new StringBuilder();

    query.append("UPSERT INTO ");
    query.append(BaseProcedure.quoteIdentifier(bucket));
    // Produces UPSERT INTO bucket(KEY, VALUE) VALUES followed by (key, document) tuples; document
    // text is inserted verbatim and an empty one becomes {}.
    query.append("(KEY, VALUE) VALUES ");

    if(hasID)
    {
      query.append("(");
      // Single ID form: ID k1 with no Document gives (quoted k1, {}).
      StringUtil.appendQuoted(id, true, query);
      query.append(", ");
      query.append(StringUtil.defaultIfEmpty(document, "{}"));
      query.append(")");
    }
    else
    {
      // Only temporary tables are read; other names fail with code 393220.
      if(!TableNames.isTempTable(sourceTable))
      {
        throw ErrorWrapper.create(
          new ErrorDetails.ErrorDetailsBuilder()
            .category(ErrorCategory.SQL)
            .code(393220)
            .message("Source must be a #TEMP table")
            .build());
      }

      ResultWriter tempTables = this.connection.getResultWriter();
      TableRef table = TableRef.builder(sourceTable).build();
      BatchRowReader sourceRows;

      try
      {
        // A PrefixedException passes through unchanged; any other failure is wrapped in the
        // DATA_SOURCE category.
        sourceRows = tempTables.getKeys(table);
      }
      catch(PrefixedException ex)
      {
        throw ex;
      }
      catch(Exception e)
      {
        throw ErrorWrapper.wrap(e, ErrorCategory.DATA_SOURCE);
      }

      // Columns are looked up by name; both ID and Document must exist or the call fails before
      // any tuple is built.
      int idIdx = sourceRows.indexOf("ID");
      int docIdx = sourceRows.indexOf("Document");

      if(idIdx == -1)
      {
        throw ErrorWrapper.create(
          new ErrorDetails.ErrorDetailsBuilder()
            .category(ErrorCategory.SQL)
            .code(393220)
            .message("SourceTable must contain a column called ID")
            .build());
      }

      if(docIdx == -1)
      {
        throw ErrorWrapper.create(
          new ErrorDetails.ErrorDetailsBuilder()
            .category(ErrorCategory.SQL)
            .code(393220)
            .message("SourceTable must contain a column called Document")
            .build());
      }

      //Iterate source and generate upserts
      boolean isFirst = true;
      // Each row adds one tuple, separated by commas, so three rows give (k1, d1), (k2, d2), (k3,
      // d3); an empty ID stops the build with an error.
      while(sourceRows.next())
      {
        if(!isFirst)
        {
          query.append(", ");
        }
        else
        {
          isFirst = false;
        }

        String key = sourceRows.getString(idIdx);
        String value = sourceRows.getString(docIdx);

        if(StringUtil.isNullOrEmpty(key))
        {
          throw ErrorWrapper.create(
            new ErrorDetails.ErrorDetailsBuilder()
              .category(ErrorCategory.SQL)
              .code(393220)
              .message("SourceTable may not contain NULL ID values")
              .build());
        }

        query.append("(");
        StringUtil.appendQuoted(key, true, query);
        query.append(", ");
        query.append(StringUtil.defaultIfEmpty(value, "{}"));
        query.append(")");
      }

      //Remove temporary holder
      try
      {
        // The temporary table is dropped once read; a failing drop is ignored so the upsert still
        // goes ahead.
        tempTables.drop(table);
      }
      catch(Exception ex) { }
    }

    // RETURNING META().id yields one row per written document, which execute counts for
    // RowsAffected.
    query.append(" RETURNING META().id;");

    this.options.set("CouchbaseService", "N1QL");
    this.options.set("mode", "data");
    this.options.set("query", query.toString());

    TransactionManager.applyDefaults(this.options);
    return new ResultStreamHandler();
  }

  @Override
  public void execute(final RequestContext context)
  throws PrefixedException
  {
    // Runs before dispatch, since every builder reads this.context and writes this.options.
    this.configure(context);

    // Lowercasing makes the operation name case-insensitive, so CreateBucket and CREATEBUCKET both
    // match.
    String operation = context.getValue("operationname").toLowerCase();
    SchemaSource source;

    if(operation.equals("createbucket"))
    {
      // Each branch except ListIndices first records the operation name with a category of ddl,
      // delete or upsert through setProperty, then builds its source.
      this.setProperty("CreateBucket", "ddl");
      source = this.createBucket();
    }
    else if(operation.equals("createscope"))
    {
      this.setProperty("CreateScope", "ddl");
      source = this.createScope();
    }
    else if(operation.equals("createcollection"))
    {
      this.setProperty("CreateCollection", "ddl");
      source = this.createCollection();
    }
    else if(operation.equals("deletebucket"))
    {
      this.setProperty("DeleteBucket", "ddl");
      source = this.deleteBucket();
    }
    else if(operation.equals("deletescope"))
    {
      this.setProperty("DeleteScope", "ddl");
      source = this.deleteScope();
    }
    else if(operation.equals("deletecollection"))
    {
      this.setProperty("DeleteCollection", "ddl");
      source = this.deleteCollection();
    }
    else if(operation.equals("flushbucket"))
    {
      this.setProperty("FlushBucket", "delete");
      source = this.flushBucket();
    }
    else if(operation.equals("manageindices"))
    {
      this.setProperty("ManageIndices", "ddl");
      source = this.manageIndices();
    }
    else if(operation.equals("listindices"))
    {
      source = this.listIndices();
    }
    else if(operation.equals("adddocument"))
    {
      this.setProperty("AddDocument", "upsert");
      source = this.addDocument();
    }
    else if(operation.equals("createsearchindex"))
    {
      this.setProperty("CreateSearchIndex", "ddl");
      source = this.createSearchIndex();
    }
    else if(operation.equals("executesearchindex"))
    {
      this.setProperty("ExecuteSearchIndex", "ddl");
      source = this.executeSearchIndex();
    }
    else
    {
      // Unknown names are rejected before anything is executed.
      throw ErrorWrapper.create(
        new ErrorDetails.ErrorDetailsBuilder()
          .category(ErrorCategory.DATA_SOURCE)
          .message("Operation " + operation + " is not supported")
          .build());
    }

    // AddDocument reports a single row whose RowsAffected is the number of returned ids; every
    // other operation copies each returned row into the output.
    if(operation.equals("adddocument"))
    {
      ColumnDescriptor[] sourceRows = context.execute(source, this.options);
      context.put("RowsAffected", ""+sourceRows.length);
      context.commitColumn();
    }
    else
    {
      for(ColumnDescriptor row : context.execute(source, this.options))
      {
        context.getCurrentRow().copyFrom(row);
        context.commitColumn();
      }
    }
  }
}
