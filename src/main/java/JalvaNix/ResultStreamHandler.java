/*
 * Runs the query through the inherited client and turns the streamed reply into data rows, schema
 * rows and child-table rows on the request context. execute reads options, builds the column
 * projections and one writer, then runs the query with itself as the event listener. Body bytes
 * pass through a UTF-8 decoder into writeChars and on to that writer, and handleRow processes each
 * parsed row. It samples values for type detection until the row-scan depth runs out, emits schema
 * rows at that moment, and forwards data rows either directly or in row-buffer batches. Callback
 * errors are parked in the shared error field and rethrown at the next row.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 Executes an N1QL query and turns the streamed response into data, schema and child table rows.
 */
public class ResultStreamHandler extends CouchbaseRestClient implements SchemaSource, HttpEventListener, CharDataHandler, OptionsAware
{
 private JsonResultHandler jsonWriter;
 private CouchbaseResultHandler attrWriter;
 private ArrayList<ProjectionEntry> columnMappings;
 private boolean typeDetection;
 private ByteDecoder charsetDecoder;
 private HashMap<String, String> columnNameMap;
 private ColumnTypeTracker resultValues;
 private int truncateLength;
 private HashMap<String, String> originalNames;
 private int rowsRemaining;
 private boolean dataEnabled;
 private boolean schemaEnabled;
 private boolean childTablesEnabled;
 private boolean pathSpecsEnabled;
 private boolean numericStrings;
 private int bufferedRowCount;
 private ArrayList<Vector> rowBuffer;
 private RowBuffer rowBufferStore;
 private boolean useRowBuffer;
 private HashMap headerIndex;
 private HashMap childIndex;

 @Override
 public String getDescription ()
 {
  return "";
 }

 @Override
 public void execute (RequestContext context) throws PrefixedException
 {
  configure(context);

  requireParameter("ExecuteN1QL", "query");
  requireParameter("ExecuteN1QL", "mode");

  // RowScanDepth limits how many rows are sampled for schema and child-table detection, 100 by
  // default; a negative depth falls back to Pagesize, 1000 by default. A depth of 0 samples
  // nothing, so no schema or child-table rows are emitted at all.
  rowsRemaining = StringUtil.toInt(context.getValue("RowScanDepth"), 100);
  if (rowsRemaining < 0)
  {
   rowsRemaining = StringUtil.toInt(context.getValue("Pagesize"), 1000);
  }

  typeDetection = StringUtil.toBoolean(context.getValue("typedetection"), true);
  useRowBuffer = StringUtil.toBoolean(context.getValue("userowbuffer"), false);
  truncateLength = StringUtil.toInt(context.getValue("truncatecolumnnames"), -1);
  numericStrings = StringUtil.toBoolean(context.getValue("NumericStrings"), true);
  bufferedRowCount = 0;
  if (useRowBuffer)
  {
   rowBufferStore = (RowBuffer)((StateStore)context.getObject("statestore")).get("rowbuffer");
  }
  boolean schemaOnly = StringUtil.toBoolean(context.getValue("schemaonly"), false);
  boolean pushSuccess = StringUtil.toBoolean(context.getValue("pushsuccess"), false);
  boolean useJoinIndexes = StringUtil.toBoolean(context.getValue("usejoinindexes"), false);
  boolean ignoreChildAggregates = StringUtil.toBoolean(context.getValue("IgnoreChildAggregates"), false);
  resultValues = new ColumnTypeTracker();
  originalNames = new HashMap<String, String>();
  String childSeparator = context.getValue("ChildSeparator");
  // Modes form a comma list matched after lowercasing, so "Schema,Data" enables both schema and
  // data output; unrecognized entries are ignored.
  String modes[] = StringUtil.split(context.getValue("mode").toLowerCase(), ',');
  dataEnabled = false;
  schemaEnabled = false;
  childTablesEnabled = false;
  pathSpecsEnabled = false;
  for (String mode : modes)
  {
   if (mode.equals("schema"))
   {
    schemaEnabled = true;
   }
   if (mode.equals("pathspecs"))
   {
    pathSpecsEnabled = true;
   }
   if (mode.equals("data")) dataEnabled = true;
   if (mode.equals("child_tables"))
   {
    childTablesEnabled = true;
   }
  }

  if (useJoinIndexes)
  {
   columnNameMap = new HashMap<String, String>();
  }
  columnMappings = new ArrayList<ProjectionEntry>();
  ColumnDescriptor pds = context.getDescriptor();
  for (int i = 0; i < pds.count("columnorder"); i++)
  {
   String tblOrder = pds.getValue("tableorder", i);
   String colOrder = pds.getValue("columnorder", i);
   // A value of -99 marks a column with no type override; emitColumnInfo then reports the detected
   // type instead.
   int typeOverride = StringUtil.toInt(pds.getValue("typeoverride", i), -99);
   ProjectionEntry proj = new ProjectionEntry(useJoinIndexes, tblOrder, colOrder, typeOverride);
   columnMappings.add(proj);
   if (useJoinIndexes)
   {
    // handleRow consults this map before falling back to lowercasing the lookup name itself, and
    // the attribute writer also receives it.
    columnNameMap.put(colOrder, proj.getLookupName().toLowerCase());
   }
  }


  // These positions must match the order in which emitColumnRow appends its six values.
  headerIndex = new HashMap();
  headerIndex.put("@isschema", 0);
  headerIndex.put("TableName", 1);
  headerIndex.put("ColumnName", 2);
  headerIndex.put("DataTypeName", 3);
  headerIndex.put("other:PathSpec", 4);
  headerIndex.put("other:Field", 5);

  // These positions must match the order of the four values emitChildRows appends.
  childIndex = new HashMap();
  childIndex.put("@ischildtable", 0);
  childIndex.put("other:ChildPath", 1);
  childIndex.put("other:PathSpec", 2);
  childIndex.put("other:IsArray", 3);

  // Unless schemaOnly is set, exactly one writer is created. A documentattribute forces the
  // attribute writer; otherwise the pathspecs or child_tables modes use the JSON writer, and
  // everything else uses the attribute writer. In schemaOnly mode no writer or decoder exists and
  // the query is not sent.
  if (!schemaOnly)
  {
   charsetDecoder = new ByteDecoder("UTF-8", this);
   String docAttr = context.getValue("documentattribute");
   if (!StringUtil.isNullOrEmpty(docAttr))
   {
    attrWriter = new CouchbaseResultHandler(this, docAttr, columnNameMap);
   }
   else
   {
    if (pathSpecsEnabled || childTablesEnabled)
    {
     jsonWriter = new JsonResultHandler(context, childSeparator, ignoreChildAggregates);
    }
    else
    {
     attrWriter = new CouchbaseResultHandler(this, null, columnNameMap);
    }
   }
  }

  if (jsonWriter != null)
  {
   // Flattening options apply only when data mode is off; with data on, objects and arrays are
   // left unflattened.
   if (!dataEnabled)
   {
    jsonWriter.setFlattenObjects(StringUtil.toBoolean(context.getValue("FlattenObjects"), true));
    jsonWriter.setFlattenArrays(StringUtil.toInt(context.getValue("FlattenArrays"), 0));
   }
   else
   {
    jsonWriter.setFlattenObjects(false);
    jsonWriter.setFlattenArrays(0);
   }

   // Only the first character of PeriodsSeparator is used, so the context must supply a non-empty
   // value.
   jsonWriter.setPeriodsSeparator(context.getValue("PeriodsSeparator").charAt(0));
   jsonWriter.setIncludeNulls(false);
   jsonWriter.setListener(this);
   jsonWriter.setStrict(false);
   jsonWriter.setCollectChildTables(true);
   jsonWriter.setRootPath("$.results");
  }

  // A query failure is held rather than thrown so that the writer and decoder are flushed first.
  // If the decoder flush itself fails, that error is thrown ahead of the held one.
  Exception ex = null;
  if (!schemaOnly)
  {
   try
   {
    execute(context.getValue("query"), this);
   }
   catch (Exception e)
   {
    ex = e;
   }
  }
  if (jsonWriter != null)
  {
   jsonWriter.flush();
  }
  else if (attrWriter != null)
  {
   attrWriter.flush();
  }

  if (charsetDecoder != null)
  {
   try
   {
    charsetDecoder.flush();
   }
   catch (Exception e)
   {
    throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.HTTP, 0, "Error receiving data: " + StringUtil.getMessage(e)));
   }
  }

  if (ex != null)
  {
   throw ErrorWrapper.wrap(ex, new ErrorDetails(ErrorCategory.HTTP, 0, "Error receiving data: " + StringUtil.getMessage(ex)));
  }


  // A count still above zero means the scan depth was never reached, so handleRow has not emitted
  // schema or child rows yet. Emitting here covers short results without duplicating; for example,
  // depth 100 with 40 rows leaves 60 and emits now.
  if (rowsRemaining > 0)
  {
   if (schemaEnabled)
   {
    emitColumnInfo(context);
   }
   if (childTablesEnabled)
   {
    emitChildRows(context);
   }
  }
  // A partly filled batch left by handleRow is flushed here; full batches were already flushed as
  // they filled.
  if (rowBuffer != null && rowBuffer.size() > 0)
  {
   rowBufferStore.flush();
   context.commitColumn();
  }
  // pushSuccess adds one extra row holding success=true after all other output.
  if (pushSuccess)
  {
   context.put("success", "true");
   context.commitColumn();
  }
 }

 /**
  * Emits one schema row per projected column, looking up sampled type info by the lowercased
  * lookup name. With no projections, it emits one row per sampled name instead, using the original
  * path recorded by handleRow as both the column name and the field.
  */
 private void emitColumnInfo (RequestContext context) throws PrefixedException
 {
  Hashtable hash = resultValues.getEntries();
  if (columnMappings.size() > 0)
  {
   for (ProjectionEntry colInfo : columnMappings)
   {
    String tblName = StringUtil.defaultIfNull(colInfo.table, "");
    if (colInfo.typeOverride == -99)
    {
     ColumnTypeInfo resVal = (ColumnTypeInfo) hash.get(colInfo.getLookupName().toLowerCase());
     // A column never seen in the sampled rows gets a null type, which emitColumnRow reports as
     // string with an empty field.
     String dataType = resVal == null ? null : resVal.getTypeName();
     String value = resVal == null ? "" : resVal.getFieldName();

     emitColumnRow(context, tblName, colInfo.columnName, dataType, value);
    }
    else
    {
     // An override replaces the detected type name, but the field still comes from the sampled
     // entry when one exists.
     ColumnTypeInfo resVal = (ColumnTypeInfo) hash.get(colInfo.getLookupName().toLowerCase());
     String value = resVal == null ? "" : resVal.getFieldName();

     emitColumnRow(context, tblName, colInfo.columnName, TypeUtil.typeName(colInfo.typeOverride), value);
    }
   }
  }
  else
  {
   for (String aSortedKey : resultValues.getNames())
   {
    ColumnTypeInfo resVal = (ColumnTypeInfo) hash.get(aSortedKey);

    String dataType = resVal == null ? null : resVal.getTypeName();
    String pathSpec = StringUtil.defaultIfNull(originalNames.get(aSortedKey), "");
    emitColumnRow(context, "", pathSpec, dataType, pathSpec);
   }
  }

 }

 /**
  * Builds the row in headerIndex order: schema flag, table, truncated column name, type, path spec
  * and field.
  */
 private void emitColumnRow (RequestContext context, String tableName, String col, String dataType, String pathSpec) throws PrefixedException
 {
  Vector pds = new Vector();
  pds.add("true");
  pds.add(tableName);
  pds.add(BaseProcedure.truncateName(col, truncateLength));// ColumnName
  // With type detection off, or with no known type, the column is reported as string.
  if (typeDetection && dataType != null)
   pds.add(dataType);
  else
   pds.add("string");
  if (jsonWriter != null)
  {
   pds.add(jsonWriter.getValue(col)); // PathSpec
  }
  else
  {
   pds.add("");
  }
  // The field is filled only when dataType is non-null.
  if (dataType != null)   // Field
  {
   pds.add(pathSpec);
  }
  else
  {
   pds.add("");
  }

  // Each output row is written by filling the context's current row and committing it; handleRow
  // writes direct data rows the same way.
  ColumnDescriptor oneRowResult = context.getCurrentRow();
  oneRowResult.setActive(true);
  oneRowResult.setColumnIndexes(headerIndex);
  oneRowResult.setValues(pds);
  context.commitColumn();
 }

 private void emitChildRows (RequestContext context) throws PrefixedException
 {
  // Reads the nested tables the JSON writer collected and emits one row per table in sorted key
  // order, with values in childIndex order.
  Hashtable nestedTables = jsonWriter.getNestedTables();
  String[] keys = StringUtil.sortedKeys(nestedTables, true);

  for (String key : keys)
  {
   PathEntry pe = (PathEntry) nestedTables.get(key);
   Vector pds = new Vector();
   pds.add("true");
   pds.add(pe.childPath);
   pds.add(pe.pathSpec);
   pds.add((pe.isArray ? "true" : "false"));

   ColumnDescriptor oneRowResult = context.getCurrentRow();
   oneRowResult.setActive(true);
   oneRowResult.setColumnIndexes(childIndex);
   oneRowResult.setValues(pds);
   context.commitColumn();
  }
 }

 /**
  * Processes one parsed row: hash maps column names to positions in rowValues. When quotedValues
  * is given, it marks which positions held quoted text; when it is null, each value is unquoted
  * here to learn that. A row counts against the scan depth only while the depth is above zero.
  */
 public void handleRow (HashMap<String, String> pathSpecs, HashMap hash, Vector rowValues, boolean[] quotedValues) throws PrefixedException
 {
  if (rowsRemaining > 0)
  {
   rowsRemaining--;
   if (schemaEnabled)
   {
    if (columnMappings.size() > 0)
    {
     for (ProjectionEntry colInfo : columnMappings)
     {
      String colName = colInfo.getLookupName();
      String pathSpec;
      // Values are looked up through the join-index map first, then under the lowercased lookup
      // name. A row lacking that path still adds a null sample, so missing columns are tracked
      // too.
      if (columnNameMap != null && columnNameMap.containsKey(colName))
      {
       pathSpec = columnNameMap.get(colName);
      }
      else
      {
       pathSpec = colName.toLowerCase();
      }
      String value = null;
      boolean quoted = false;
      if (hash.containsKey(pathSpec))
      {
       int pos = (Integer) hash.get(pathSpec);
       value = (String) rowValues.get(pos);
       if (quotedValues == null)
       {
        boolean[] qdRef = new boolean[1];
        value = unquote(value, qdRef);
        quoted = qdRef[0];
       }
       else
       {
        quoted = quotedValues[pos];
       }
      }
      resultValues.add(pathSpec, value);
      // With NumericStrings off, a value that arrived quoted has normalizeType applied to its
      // tracked entry.
      if (!numericStrings && quoted)
      {
       normalizeType(pathSpec, resultValues);
      }
     }
    }
    else
    {
     // Without projections, every column in the row is sampled in sorted order, and its original
     // path is kept in originalNames for emitColumnInfo.
     for (String columnName : StringUtil.sortedKeys(hash, true))
     {
      String pathSpec;
      if (pathSpecs != null && pathSpecs.containsKey(columnName))
      {
       pathSpec = pathSpecs.get(columnName);
      }
      else
      {
       pathSpec = columnName;
      }

      int pos = (Integer) hash.get(columnName);
      String value = (String) rowValues.get(pos);
      boolean quoted = false;
      if (value != null)
      {
       if (quotedValues == null)
       {
        boolean[] qdRef = new boolean[1];
        value = unquote(value, qdRef);
        quoted = qdRef[0];
       }
       else
       {
        quoted = quotedValues[pos];
       }
      }
      resultValues.add(columnName, value);
      originalNames.put(columnName, pathSpec);
      if (!numericStrings && quoted)
      {
       normalizeType(columnName, resultValues);
      }
     }
    }
    // The row that brings the count to zero emits schema rows at once. Because this block runs
    // only while the count is positive, that happens once, and execute then skips its own
    // emission.
    if (rowsRemaining == 0)
    {
     emitColumnInfo(connection);
    }
   }
   // Child-table rows follow the same rule and are emitted once, on the row that exhausts the scan
   // depth.
   if (childTablesEnabled)
   {
    if (rowsRemaining == 0)
    {
     emitChildRows(connection);
    }
   }
  }

  // Errors parked by onData, onError or writeChars are rethrown here, before this row's data is
  // written. A PrefixedException is rethrown as is; anything else is wrapped.
  if (error != null)
  {
   if (error instanceof PrefixedException)
   {
    throw (PrefixedException) error;
   }
   else
   {
    throw ErrorWrapper.wrap(error, new ErrorDetails(ErrorCategory.HTTP, 0, "Error receiving data: " + StringUtil.getMessage(error)));
   }
  }
  if (dataEnabled)
  {
   // Each batch takes the column map of its first row. With a batch size of 3, seven rows flush
   // after the third and sixth, and execute flushes the seventh.
   if (useRowBuffer)
   {
    if (rowBuffer == null)
    {
     rowBufferStore.columns = hash;
     rowBuffer = rowBufferStore.newBatch();
     bufferedRowCount = 0;
    }
    rowBuffer.add(rowValues);
    bufferedRowCount++;
    if (bufferedRowCount == rowBufferStore.getBatchSize())
    {
     rowBufferStore.flush();
     connection.commitColumn();
     rowBuffer = null;
    }
   }
   else
   {
    ColumnDescriptor oneRowResult = connection.getCurrentRow();
    oneRowResult.setActive(true);
    oneRowResult.setColumnIndexes(hash);
    oneRowResult.setValues(rowValues);
    connection.commitColumn();
   }
  }
 }

 @Override
 public void finish (RequestContext context) throws PrefixedException
 {
  ColumnDescriptor set = context.getCurrentRow();
  // Feeds the context's current row through handleRow with no path map and no quoting flags, so
  // values are unquoted and column names serve as paths.
  handleRow(null, set.getColumns(), set.getValues(), null);
 }

 @Override
 public void onData (int tp, byte[] inBuf, int offset, int len)
 {
  // Only type 1 data is decoded; decode failures are stored in error and surface at the next
  // handleRow.
  if (tp == 1)
  {
   try
   {
    charsetDecoder.write(inBuf, offset, len);
   }
   catch (Exception ex)
   {
    error = ex;
   }
  }
 }

 @Override
 public void onHeader (String name, String value)
 {
  if (StringUtil.equalsIgnoreCase(name, "content-type"))
  {
   if (jsonWriter != null)
   {
    jsonWriter.setContentType(value);
   }
  }
 }

 @Override
 public void onError (int n, String text)
 {
  // A zero code is ignored, and only the first non-zero error is kept.
  if (n != 0)
  {
   if (error == null)
   {
    error = new PrefixedException("" + n, text);
   }
  }
 }

 @Override
 public void onStatus (int code, String text)
 {

 }

 @Override
 public void onTag (String tagType, int tagId, String name)
 {

 }

 @Override
 public void onCount (int recordCount)
 {

 }

 @Override
 public void onAttr (int tagId, String name)
 {

 }

 @Override
 public void onFlag (String name, boolean b[])
 {

 }

 @Override
 public void onEntity (String tagName, String attrName, String val, String namespace, String systemId, boolean isCDATA)
 {

 }

 @Override
 public void onNode (byte[] rootName, String tagName, String attrName, String val, boolean isCDATA[])
 {

 }

 @Override
 public void onText (String t)
 {

 }

 @Override
 public void onRowCount (int count)
 {

 }

 @Override
 public void onNameIndex (String tagName, int id, String name)
 {

 }

 @Override
 public void writeChars (char[] data, int startIndex, int endIndex) throws Exception
 {
  try
  {
   // Decoded text goes to whichever writer execute created. A PrefixedException from parsing is
   // parked in error, while other exceptions propagate to the caller.
   if (jsonWriter != null)
   {
    jsonWriter.write(data, startIndex, endIndex);
   }
   else
   {
    attrWriter.write(data, startIndex, endIndex);
   }
  }
  catch (PrefixedException e)
  {
   error = e;
  }

 }

}
