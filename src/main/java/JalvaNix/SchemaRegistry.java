/*
 * Keeps a process-wide catalog of script texts, keyed first by an upper-cased provider name and
 * then by an upper-cased script file name, alongside a parallel table of column lists under the
 * same provider key. The static initializer fills both tables once when the class loads,
 * registering a single provider, Couchbase, with 24 XML script strings and an empty column list.
 * Callers get an instance through forName or forCouchbase, which points it at the shared tables
 * for that provider, and then read scripts by case-insensitive name through getScript, hasScript
 * and getScriptNames. The scripts are never parsed or run here; they are handed back verbatim.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances hold no data of their own beyond the references forName hands them, so each one is a
 * view over the static tables.
 */
public class SchemaRegistry {

   /**
    * The outer key is the provider name upper-cased, and the inner table maps an upper-cased
    * script file name such as "SYS_TABLES.RSD" to its XML text. Static initializers run in text
    * order, so this field must stay above the static block; moved below it, the field would still
    * be null when the put calls run and they would throw NullPointerException.
    */
   private static Hashtable<String, Hashtable<String, String>> schemas = new Hashtable<String, Hashtable<String, String>>();
   /**
    * Keyed the same way as schemas and filled by initColumns; like schemas, it must be declared
    * before the static block so it is non-null when that block runs.
    */
   private static Hashtable<String, List<String[]>> columnsByName = new Hashtable<String, List<String[]>>();
   /**
    * Starts as an empty table owned by the instance, so a registry made for an unknown name
    * answers every lookup with null and lists no names; forName swaps in the shared per-provider
    * table when the name is known.
    */
   private Hashtable<String, String> scripts = new Hashtable<String,String>();

   /**
    * Follows the same pattern as scripts: an empty list of the instance's own by default, replaced
    * by forName with the shared list stored under the provider key.
    */
   private List<String[]> columns = new ArrayList<String[]>();

   /**
    * Matching ignores case because both the stored keys and the lookup key are upper-case; for
    * example "sys_tables.rsd" becomes "SYS_TABLES.RSD" and finds its entry. Null or empty names,
    * and names that are not present, yield null rather than an exception.
    */
   public String getScript(String name) {
     String result = null;
     // The null test keeps toUpperCase from throwing, and the length test skips a lookup for "";
     // both cases fall through to the null result.
     if (name != null && name.length() > 0) {
       String key = name.toUpperCase();
       // Hashtable does not accept null values, so a key that is present always yields non-null
       // text, which is what hasScript relies on.
       if (scripts.containsKey(key)) {
         result = scripts.get(key);
       }
     }
     return result;
   }

   /**
    * Returns the list itself, not a copy. For a known provider it is the same list object held in
    * columnsByName, so any change a caller makes is seen by every registry created for that
    * provider. For Couchbase it is empty because registerColumns adds nothing.
    */
   public List<String[]> getColumns() {
     return columns;
   }

   /**
    * True exactly when getScript finds text, so it follows the same rules: case-insensitive, and
    * false for null, empty or unregistered names.
    */
   public boolean hasScript(String name) {
     return getScript(name) != null;
   }

   /**
    * Copies the current keys of the scripts table into a new array sized from size(). Keys come
    * back upper-cased as stored, in the Hashtable's enumeration order, which is not insertion
    * order. A Couchbase registry yields 24 names, and an unknown provider yields a zero-length
    * array.
    */
   public String[] getScriptNames() {
     Enumeration<String> keys = scripts.keys();
     String[] result = new String[scripts.size()];
     int i = 0;
     // i advances once per key, so it ends equal to size() and fills every slot when the table
     // does not change during the walk.
     while (keys.hasMoreElements()) {
       result[i++] = keys.nextElement();
     }
     return result;
   }
   
   /**
    * Private so that registries come only from forName or forCouchbase, the only places that
    * attach the shared tables.
    */
   private SchemaRegistry() {}

   /**
    * Shortcut for forName("Couchbase"). Its key "COUCHBASE" is the one the static block registers,
    * so the instance sees all 24 scripts.
    */
   public static SchemaRegistry forCouchbase() throws PrefixedException {
     return forName("Couchbase");
   }

   /**
    * Case-insensitive check for a provider registered at class load: "couchbase" and "COUCHBASE"
    * both give true, and any other name gives false. A null name throws NullPointerException from
    * toUpperCase, unlike getScript, which guards against null.
    */
   public static boolean isSupported(String name) {
   String key = name.toUpperCase();
      return schemas.containsKey(key);
   }
   
   /**
    * Builds a new registry on every call. When the upper-cased name is registered, the instance
    * shares, rather than copies, the static script table and column list, so all registries for
    * one provider see the same objects. An unknown name is not an error: the instance keeps its
    * empty defaults, and later lookups return null or nothing. A null name throws
    * NullPointerException at toUpperCase.
    */
   public static SchemaRegistry forName(String name) throws PrefixedException {
     String key = name.toUpperCase();
     SchemaRegistry sch = new SchemaRegistry();
     // The static block fills both tables for the same key, so a key found in schemas also has a
     // column list in columnsByName.
     if (schemas.containsKey(key)) {
       sch.scripts = schemas.get(key);
       sch.columns = columnsByName.get(key);
     }
     return sch;
   }

   /**
    * Creates the provider's column list and stores it under "COUCHBASE" before handing it to
    * registerColumns. The map holds the reference, so anything added to the list afterwards shows
    * through the map and through getColumns.
    */
   private static void initColumns() {
     List<String[]> columns = new ArrayList<String[]>();
     columnsByName.put("Couchbase".toUpperCase(), columns);
     registerColumns(columns);
   }

   /**
    * Receives the list already stored in columnsByName; nothing is added to it, so the Couchbase
    * column list stays at size zero.
    */
   private static void registerColumns(List<String[]> columns) {
   }

   static {
     // Runs before the script table is built; the order does not affect lookups, because class
     // initialization finishes before any caller can reach forName or isSupported.
     initColumns();
   // The inner table is registered in schemas before it is filled. That works because schemas
   // keeps the reference, so every put below lands in the registered table.
   Hashtable<String, String> scripts0 = new Hashtable<String, String>();
   // "Couchbase".toUpperCase() yields "COUCHBASE", the same key forName computes from any casing
   // of the name.
   schemas.put("Couchbase".toUpperCase(), scripts0);
   // Keys are written already upper-case because getScript upper-cases only the lookup name and
   // never folds the stored keys, so a key added here in mixed case could never be found. The
   // values are plain strings and are not parsed or validated by this class.
   scripts0.put("SYS_CONNECT.RSD",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"Sys_Connect\" desc=\"This is a system table that allows you to test a connection.\"></api:info><api:call op=\"couchbaseadoTestConnection\"><api:push /></api:call></api:script>");
   scripts0.put("SYS_DATA.RSD",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"Sys_Data\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you access data from Couchbase tables.\"><input name=\"*\" desc=\"Input varies depending on the table.\" /></api:info><api:push op=\"couchbaseadoExecuteRequest\" input=\"_input\" /></api:script>");
   // Some scripts use the api: prefix and others the rsb: prefix; the registry treats both alike
   // as opaque text.
   scripts0.put("SYS_INDEXES.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\"><attr name=\"IndexName\" desc=\"The name of the index.\" /><attr name=\"ColumnName\" desc=\"The name of the column.\" /><attr name=\"CatalogName\" desc=\"The name of the catalog.\" /><attr name=\"SchemaName\" desc=\"The name of the schema.\" /><attr name=\"TableName\" desc=\"The name of the table.\" /><attr name=\"IsUnique\" xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\" /><attr name=\"IsPrimary\" xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\" /><attr name=\"Type\" desc=\"The type of the column.\" /><attr name=\"SortOrder\" desc=\"The order used in the collation of the index.\" /><input name=\"TableName\" desc=\"The name of the table to list indexes for.\" /></rsb:info><rsb:push op=\"coreListIndexes\" /></rsb:script>");
   scripts0.put("SYS_TABLECOLUMNS.RSD",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"Sys_TableColumns\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you list columns from Couchbase.\"><input name=\"*\" desc=\"Input varies depending on the table.\" /><input name=\"TableName\" desc=\"The name of the table.\" /></api:info><api:push op=\"couchbaseadoListColumns\" input=\"_input\" /></api:script>");
   // This entry holds separate sub-scripts for the GET, POST and DELETE methods, but the registry
   // returns the whole text as one string.
   scripts0.put("SYS_TABLES.RSD",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"Sys_Tables\" desc=\"This is a system table that provides data from Couchbase. Normally you do not use this table directly. It is used when you list tables from Couchbase.\"><input name=\"*\" desc=\"Input varies depending on the table.\" /></api:info><api:script method=\"GET\"><api:push op=\"couchbaseadoListTables\" input=\"_input\" /></api:script><api:script method=\"POST\"><api:set attr=\"mode\" value=\"statement\" /><api:push op=\"couchbaseadoCreateTable\" /></api:script><api:script method=\"DELETE\"><api:push op=\"couchbaseadoDropTable\" /></api:script></api:script>");
   scripts0.put("SYS_TRANSACTION.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_transaction\" description=\"This is a system table that implements transaction support.\"><input name=\"Verb\" desc=\"The transaction action to execute.\" /><input name=\"IsolationLevel\" desc=\"The isolation level to write.\" /><attr name=\"AutoCommit\" desc=\"The autocommit value to read or write.\" /></rsb:info><rsb:push op=\"couchbaseadoExecuteTransaction\" /></rsb:script>");
   // From here through MANAGEINDICES, most entries share one pattern: an api:set of operationname
   // to the entry's own name without its extension, then a call to or push through
   // couchbaseadoExecuteOperation. CREATESCHEMA and CREATEUSERTABLE use their own ops instead.
   scripts0.put("ADDDOCUMENT.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"AddDocument\" desc=\"Upsert entire JSON documents to Couchbase as-is.\"><input name=\"BucketName\" required=\"true\" desc=\"The bucket to insert the document into.\" /><input name=\"SourceTable\" desc=\"The name of the temp table containing ID and Document columns. Required if no ID is specified.\" /><input name=\"ID\" desc=\"The primary key to insert the document under. Required if no SourceTable is specified.\" /><input name=\"Document\" desc=\"The JSON text of the document to insert. Required if not SourceTable is specified.\" /><output name=\"RowsAffected\" desc=\"The number of rows successfully updated\" /></api:info><api:set attr=\"operationname\" value=\"AddDocument\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("CREATEBUCKET.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateBucket\" desc=\"Creates a new bucket in CouchBase.\"><input name=\"name\" required=\"true\" desc=\"The name of the bucket to create.\" /><input name=\"authType\" required=\"true\" desc=\"The type of authentication to use can be sasl or none.\" /><input name=\"bucketType\" required=\"true\" desc=\"The type of the bucket, can be memcached or couchbase.\" /><input name=\"evictionPolicy\" required=\"false\" desc=\"What to evict from the cache if the bucket is full, can be fullEviction or valueOnly \" /><input name=\"flushEnabled\" required=\"false\" desc=\"Enables or disables flush all support, can be 0 or 1.\" /><input name=\"parallelDBAndViewCompaction\" required=\"false\" desc=\"Enables simultaneous compactions of the database and the views, can be true or false.\" /><input name=\"proxyPort\" required=\"false\" desc=\"The proxy port, must be unused, required if authorization is not SASL.\" /><input name=\"ramQuotaMB\" required=\"true\" desc=\"The amount of RAM to allocate to the bucket, in megabytes.\" /><input name=\"replicaIndex\" required=\"false\" desc=\"Enables or disables replicate indexes, can be 1 or 0.\" /><input name=\"replicaNumber\" required=\"false\" desc=\"A number between 0 and 3, specifies number of replicas.\" /><input name=\"saslPassword\" required=\"false\" desc=\"SASL password, may be provided if the authentication type is SASL.\" /><input name=\"threadsNumber\" required=\"false\" desc=\"A number between 2 and 8, specifies number of concurrent readers/writers.\" /><input name=\"compressionMode\" required=\"false\" desc=\"Either Off (no compression), Passive (documents inserted compressed stay comressed) or Active (server can compress any document). On Couchbase Enterprise, Passive is the default.\" /><input name=\"conflictResolutionType\" required=\"false\" desc=\"How the server will resolve conflicts between cluster nodes. Either lww (timestamp-based resolution) or seqno (revision ID-based resolution). Defaults to seqno on Couchbase Enterprise.\" /><output name=\"Success\" desc=\"Whether or not the bucket was successfully created.\" /></api:info><api:set attr=\"operationname\" value=\"CreateBucket\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("CREATECOLLECTION.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateCollection\" desc=\"Creates a collection under an existing scope\"><input name=\"bucket\" required=\"true\" desc=\"The name of the bucket containing the collection.\" /><input name=\"scope\" required=\"true\" desc=\"The name of the scope containing the collection.\" /><input name=\"name\" required=\"true\" desc=\"The name of the collection to create.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the collection was successfully created.\" /></api:info><api:set attr=\"operationname\" value=\"CreateCollection\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   // In the Java source each "\\\\" in the FileName example becomes two backslash characters in
   // the stored text, so the escaping must be kept when this literal is edited.
   scripts0.put("CREATESCHEMA.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateSchema\" desc=\"Creates a schema definition of a table in Couchbase. Results may change depending of the value of FlattenObjects, FlattenArrays, and TypeDetectionScheme.\"><input name=\"TableName\" required=\"true\" desc=\"The name of the table.\" /><input name=\"FileName\" desc=\"The full file path and name of the schema to generate. Ex : 'C:\\\\Users\\\\User\\\\Desktop\\\\Couchbase\\\\sheet.rsd'\" other:ispath=\"true\" /><input name=\"Overwrite\" desc=\"Will delete any existing schema file for this table.\" /><input name=\"FileStream\" streamoutput=\"true\" desc=\"Stream to write the schema to. Only used if FileName is not provided.\" /><output name=\"Result\" desc=\"Whether or not the schema was successfully built.\" /><output name=\"FileData\" desc=\"The content of the schema encoded as base64. Only returned if the FileName and FileStream are not provided.\" /></api:info><api:call op=\"couchbaseadoCreateSchema\"><api:push /></api:call></api:script>");
   scripts0.put("CREATESCOPE.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateScope\" desc=\"Creates a scope under an existing bucket\"><input name=\"bucket\" required=\"true\" desc=\"The name of the bucket containing the scope.\" /><input name=\"name\" required=\"true\" desc=\"The name of the scope to create.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the scope was successfully created.\" /></api:info><api:set attr=\"operationname\" value=\"CreateScope\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("CREATESEARCHINDEX.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateSearchIndex\" desc=\"Creates a search index with the Search Service API in Couchbase.\"><input name=\"SearchIndexName\" required=\"true\" desc=\"The Name of the search Index.\" /><input name=\"SearchIndex\" required=\"true\" desc=\"The JSON text of the document to insert. Required if not SourceTable is specified.\" /><output name=\"Success\" desc=\"Whether or not the index was successfully created or dropped.\" /></api:info><api:set attr=\"operationname\" value=\"CreateSearchIndex\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   // Pushes the same op as the POST branch of SYS_TABLES.RSD, but sets mode to attrs where that
   // branch sets statement.
   scripts0.put("CREATEUSERTABLE.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"CreateUserTable\" desc=\"An internal operation used when GenerateSchemaFiles=OnCreate\"><input name=\"CreateNotExist\" desc=\"Whether an existing table is an error or not\" /><input name=\"TableName\" desc=\"The name of the table to create\" /><input name=\"ColumnNames\" desc=\"For each column, its name\" /><input name=\"ColumnDataTypes\" desc=\"For each column, its type\" /><input name=\"ColumnSizes\" desc=\"For each column, its size (ignored)\" /><input name=\"ColumnScales\" desc=\"For each column, its scale (ignored)\" /><input name=\"ColumnIsNulls\" desc=\"For each column, whether it allows NULLs (ignored)\" /><input name=\"ColumnDefaults\" desc=\"For each column, its default value (ignored)\" /><input name=\"Location\" desc=\"Where the schema file is generated\" /><output name=\"AffectedTables\" desc=\"The number of tables created, either 0 or 1\" /></api:info><api:set attr=\"mode\" value=\"attrs\" /><api:push op=\"couchbaseadoCreateTable\" /></api:script>");
   scripts0.put("DELETEBUCKET.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"DeleteBucket\" desc=\"Deletes a bucket (and all its collections and scopes, where supported)\"><input name=\"name\" required=\"true\" desc=\"The name of the bucket to delete.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the bucket was successfully deleted.\" /></api:info><api:set attr=\"operationname\" value=\"DeleteBucket\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("DELETECOLLECTION.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"DeleteCollection\" desc=\"Deletes a collection (Couchbase 7 and up)\"><input name=\"bucket\" required=\"true\" desc=\"The name of the bucket containing the collection.\" /><input name=\"scope\" required=\"true\" desc=\"The name of the scope containing the collection.\" /><input name=\"name\" required=\"true\" desc=\"The name of the collection to delete.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the collection was successfully deleted.\" /></api:info><api:set attr=\"operationname\" value=\"DeleteCollection\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("DELETESCOPE.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"DeleteScope\" desc=\"Deletes a scope and all its collections (Couchbase 7 and up)\"><input name=\"bucket\" required=\"true\" desc=\"The name of the bucket containing the scope.\" /><input name=\"name\" required=\"true\" desc=\"The name of the scope to delete.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the scope was successfully deleted.\" /></api:info><api:set attr=\"operationname\" value=\"DeleteScope\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("EXECUTESEARCHINDEX.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"ExecuteSearchIndex\" desc=\"Execute a search on an index using the Search Service API in Couchbase.\"><input name=\"SearchIndexName\" required=\"true\" desc=\"The Name of the search Index.\" /><input name=\"QueryRequest\" required=\"true\" desc=\"The JSON text of the document to insert. Required if not SourceTable is specified.\" /><output name=\"Success\" desc=\"Whether or not the index was successfully created or dropped.\" /></api:info><api:set attr=\"operationname\" value=\"ExecuteSearchIndex\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   scripts0.put("FLUSHBUCKET.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"FlushBucket\" desc=\"Removes all documents from a bucket in Couchbase.\"><input name=\"name\" required=\"true\" desc=\"The name of the bucket to delete. Flush must be enabled on this bucket.\" /><output name=\"Success\" xs:type=\"bool\" desc=\"Whether or not the bucket was successfully flushed.\" /></api:info><api:set attr=\"operationname\" value=\"FlushBucket\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   // Unlike its neighbours, this script pushes the op directly instead of wrapping it in an
   // api:call with an out item.
   scripts0.put("LISTINDICES.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"ListIndices\" desc=\"Lists all indices available in Couchbase\"><output name=\"id\" desc=\"The unique index ID\" /><output name=\"datastore_id\" desc=\"The server hosting the indexed bucket\" /><output name=\"namespace_id\" desc=\"The pool hosting the indexed bucket\" /><output name=\"bucket_id\" desc=\"The bucket the index applies to if the index applies to a collection (Couchbase 7 and up). NULL otherwise.\" /><output name=\"scope_id\" desc=\"The scope the index applies to if the index applies to a collection (Couchbase 7 and up). NULL otherwise.\" /><output name=\"keyspace_id\" desc=\"The collection the index applies to, if the index applis to a collection (Couchbase 7 and up). The bucket the index applies to otherwise.\" /><output name=\"index_key\" desc=\"A list of keys participating in the index\" /><output name=\"condition\" desc=\"The N1QL filter that the index applies to\" /><output name=\"is_primary\" desc=\"Whether the index is on the primary key\" /><output name=\"name\" desc=\"The name of the index\" /><output name=\"state\" desc=\"Whether the index is available\" /><output name=\"using\" desc=\"Whether the index is backed by GSI or a view\" /></api:info><api:set attr=\"operationname\" value=\"ListIndices\" /><api:push op=\"couchbaseadoExecuteOperation\" /></api:script>");
   scripts0.put("MANAGEINDICES.RSB",
    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\"><api:info title=\"ManageIndices\" desc=\"Creates/Drops an index in a target bucket in Couchbase.\"><input name=\"BucketName\" required=\"true\" desc=\"The target bucket to create or drop the the index from.\" /><input name=\"ScopeName\" required=\"false\" desc=\"The target scope to create or drop the index from (Couchbase 7 and up)\" /><input name=\"CollectionName\" required=\"false\" desc=\"The target collection to create or drop the index from (Couchbase 7 and up)\" /><input name=\"Action\" required=\"true\" desc=\"Specifies which action to perform on the index, can be Create or Drop.\" /><input name=\"Expressions\" required=\"false\" desc=\"A list of expressions or functions, encoded as JSON, that the index will be based off of. At least one is required if IsPrimary is set to false and the action is Create.\" /><input name=\"Name\" required=\"false\" desc=\"The name of the index to create or drop, required if IsPrimary is set to false.\" /><input name=\"IsPrimary\" required=\"false\" desc=\"Specifies wether the index should be a primary index.\" default=\"true\" /><input name=\"Filters\" required=\"false\" desc=\"A list of filters, encoded as JSON, to apply on the index.\" /><input name=\"IndexType\" required=\"false\" desc=\"The type of index to create, can be GSI or View, only used if the action is Create.\" default=\"GSI\" /><input name=\"ViewName\" required=\"false\" desc=\"Deprecated, included for compatibility only. Does nothing.\" /><input name=\"Nodes\" required=\"false\" desc=\"A list, encoded as JSON, of nodes to contain the index, must contain the port. Only used if the action is Create.\" /><input name=\"NumReplica\" required=\"false\" desc=\"How many replicas to create among the index nodes in the cluster.\" /><output name=\"Success\" desc=\"Whether or not the index was successfully created or dropped.\" /></api:info><api:set attr=\"operationname\" value=\"ManageIndices\" /><api:call op=\"couchbaseadoExecuteOperation\" out=\"toout\"><api:push item=\"toout\" /></api:call></api:script>");
   // From here to the end the keys carry a SYS_ prefix and the scripts use the rsb: namespace.
   scripts0.put("SYS_ACTIVATELICENSE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"ProductKey\" required=\"true\" desc=\"The product key to be activated.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
   scripts0.put("SYS_CLEARMETADATACACHE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\"><input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" /><input name=\"Name\" desc=\"The table or procedure name.\" /></rsb:info><rsb:push op=\"coreClearMetadataCache\" /></rsb:script>");
   scripts0.put("SYS_INSTALLTRIALLICENSE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\"><input name=\"Name\" required=\"true\" desc=\"The user name.\" /><input name=\"Email\" required=\"true\" desc=\"The user email address.\" /><input name=\"FileLocation\" required=\"true\" desc=\"The location to store the license file.\" /></rsb:info><rsb:push op=\"coreInstallLicense\" /></rsb:script>");
   // This is the 24th put and every key is distinct, which is why getScriptNames returns 24 names.
   // Hashtable.put replaces the value of an existing key, so an entry reusing a key would silently
   // overwrite the earlier text instead of adding a name.
   scripts0.put("SYS_EXTENSIONCOLUMNS.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\"><attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" /></rsb:info></rsb:script>");
   }
}
