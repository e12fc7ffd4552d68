package JalvaNix;

import java.util.Hashtable;

public class CapabilityRegistry {

  public static final Hashtable<String, Class> registeredClasses = new Hashtable();
  public static final Hashtable<String, Class> unregisteredClasses = null;
  public static final CapabilitySet capabilities = new CapabilitySet();

  static {
    capabilities.set(
        Option.NormalizationOptions,
        (Object) Normalization.of("FunctionSubstitute"));
    capabilities.set(Option.ExpandAsteriskColumn, Boolean.valueOf(true));
    capabilities.set(Option.SourceResolvesAliases, Boolean.valueOf(true));
    capabilities.set(Option.SourceResolvesFunctions, (Object) "UnregisteredFunction");
    capabilities.set(Option.ServerSideFunctions, (Object) new String[] {
        "AVG",
        "COUNT",
        "COUNT_DISTINCT",
        "DISTINCT",
        "MAX",
        "MIN",
        "SUM",
        "CAST"});
    capabilities.set(Option.CreateSchemaProcedures,
        (Object) new String[] {
            "CreateSchema.RSB"
        });
    capabilities.set(Option.SystemFunctions, (Object) "IFNULL");
    capabilities.set(Option.SupportDeleteAll, Boolean.valueOf(true));
    capabilities.set(Option.AllowUpdatesWithoutKey, Boolean.valueOf(true));
    capabilities.set(Option.QueryEvaluation, QueryEvaluator.class);
    capabilities.set(Option.FlexibleSchema, Boolean.valueOf(true));
    capabilities.set(Option.IdentifierOpenQuote, (Object) "`");
    capabilities.set(Option.IdentifierCloseQuote, (Object) "`");
    capabilities.set(Option.SupportSchemaOnlyQuery, Boolean.valueOf(true));
    capabilities.set(Option.KeyProperties, (Object) new String[] {"Server", "User"});
    capabilities.set(Option.SupportTransaction, Boolean.valueOf(true));
    capabilities.set(Option.ExternalBulkInfoColumns, BulkInfoColumns.class);
    capabilities.set(Option.CustomizedCapabilities, CustomCapabilities.class);
    capabilities.set(Option.EnforceStoredProcedureOutputSchema, Boolean.valueOf(true));
    capabilities.set(Option.Dialect, new N1qlDialect());
    capabilities.set(Option.SupportInsertSelect, Boolean.valueOf(true));
    capabilities.set(Option.RebuildExecIntoCall, Boolean.valueOf(true));
    capabilities.set(Option.RebuildSPIntoCall, Boolean.valueOf(true));
    FunctionRegistry.register(new FunctionDescriptor("DOCUMENT", java.sql.Types.VARCHAR, 1, 1));
    FunctionRegistry.register(new HexFunction());
    registerDefaults();
  }

  static {
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.TESTCONNECTION", TestConnectionProcedure.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.EXECUTEREQUEST", QueryExecutor.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.EXECUTETRANSACTION", ExecuteTransactionProcedure.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.LISTTABLES", CouchbaseTableLister.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.LISTCOLUMNS", CouchbaseTableMetadata.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.CREATESCHEMA", CreateSchemaProcedure.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.EXECUTEOPERATION", CouchbaseProcedure.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.CREATETABLE", CreateTableStatement.class);
    registeredClasses.put("RSSBUS.COUCHBASEADOOPS.DROPTABLE", DropTableProcedure.class);
    registeredClasses.put("RSSBUS.COREOPS.CLEARMETADATACACHE", ClearMetadataCacheProcedure.class);
  }

  public static RequestHandler buildPipeline(
      ConnectionInfo context, CursorMode cursorMode) {
    ConnectionSupport support =
        new ConnectionSupport(context, null);
    FailoverConnection connection = new FailoverConnection(context, support);
    RequestHandler executor = new RequestExecutor(context, connection);
    if (cursorMode == CursorMode.BUFFERED) {
      executor = new BufferedRequestHandler(context, executor);
    }
    return new ManagedRequestHandler(context, executor);
  }

  private static void registerDefaults() {
    for (String name : N1qlFunctionTranslator.functionsByName.keySet()) {
      FunctionDescriptor descriptor =
          N1qlFunctionTranslator.functionsByName.get(name);
      FunctionRegistry.register(
          new FunctionDescriptor(
          descriptor.name,
          descriptor.returnType,
          descriptor.minArgs,
          descriptor.maxArgs));
    }

    ExtensionRegistry.handlers.clear();
    ExtensionRegistry.handlers.add(new DefaultHandler());
  }


}
