/*
 * Builds an XML schema script for one table and writes it as a .rsd file into a folder named in
 * the request context. writeSchemaFile reads location, TableName and CreateNotExist, and checks
 * that the folder exists and that the target path lies inside it. It then builds the info block,
 * the index block and one script block per HTTP method from abstract hooks that subclasses supply.
 * Subclasses can read column attributes through getColumnAttributes and getColumnCount, which load
 * the column list once from the table named by UserTableTempTable. writeSchemaFile has to run
 * first, because it stores the context that this loading reads.
 */
package JalvaNix;

import java.io.File;
import java.io.IOException;

public abstract class CreateSchemaScriptBuilder
  implements SchemaSource
{
  /**
   * This order sets the order of the script blocks in the file. A method whose buildMethodScript
   * result is null or empty gets no block.
   */
  public static final String[] HTTP_METHODS = { "GET", "POST", "MERGE", "DELETE" };
  protected RequestContext context;
  protected ConnectionInfo connection;
  /**
   * Cache filled by loadColumns. It stays null while no temp table is named, so each call checks
   * the context again until a read succeeds.
   */
  private ColumnDescriptor[] columnDefs;

  @Override
  public String getDescription()
  {
    return null;
  }

  @Override
  public void execute(RequestContext context) throws PrefixedException
  {
    writeSchemaFile(context);
  }

  public void writeSchemaFile(RequestContext context) throws PrefixedException
  {
    this.context = context;

    connection = ((ConnectionInfo)context.getObject(
      "connection"));

    String location = context.getValue("location");

    String tableName = context.getValue("TableName");

    String tableDesc = "";

    // When set and the file already exists, nothing is written and AffectedTables is reported as 0
    // instead of raising the "exists" error.
    boolean createNotExist = StringUtil.toBoolean(context.getValue("CreateNotExist"), false);

    // For location out and TableName Orders, the target is a file named Orders.rsd inside out.
    String path = StringUtil.combinePath(location, tableName + "." + "rsd");

    StringBuilder sb = null;

    if (!StringUtil.directoryExists(location))
    {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "The {0} folder does not exist.", 
        new Object[] { location });
    }

    // Rejects table names that resolve outside the folder, such as ../x, so the write cannot leave
    // location.
    if (!isInsideFolder(location, path))
    {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "The {0} file is not inside the {1} folder.", 
        new Object[] { path, location });
    }

    if (StringUtil.fileExists(path))
    {
      if (createNotExist) {
        context.put("AffectedTables", "0");
        context.commitColumn();
        return;
      }

      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "The {0} file exists.", 
        new Object[] { path });
    }

    sb = new StringBuilder();
    sb.append("<api:script xmlns:api=\"http://schema-ns.example/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:other=\"http://schema-ns.example/ns?v1\">\n\n");

    // Only the title is escaped, because it carries the table name from the request.
    sb.append("  <api:info title=\"" + escapeXmlAttribute(tableName) + "\" desc=\"" + tableDesc + "\" other:version=\"20\" ");
    sb.append(getExtraAttributes());
    sb.append(">\n");
    sb.append("    <!-- You can modify the name, type, and column size here.  The name must match the values in the api:script block below -->\n");

    sb.append(buildColumnsXml());
    sb.append("  </api:info>\n\n");

    sb.append(buildIndexXml());

    for (int i = 0; i < HTTP_METHODS.length; i++)
    {
      String script = buildMethodScript(HTTP_METHODS[i]);

      if (StringUtil.isNullOrEmpty(script)) {
        continue;
      }

      sb.append("  <api:script method=\"").append(HTTP_METHODS[i]).append("\">\n");

      sb.append(script);
      sb.append("  </api:script>\n");
    }

    sb.append("</api:script>");

    try
    {
      // AffectedTables is set to 1 only after the write returns. Any exception from writing or
      // committing becomes a CORE error that carries the cause's message.
      ScriptWriter.write(context, sb.toString(), path, 2, false);

      context.put("AffectedTables", "1");
      context.commitColumn();
    }
    catch (Exception e)
    {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "Writing CreateSchema script is failed. Error:{0}", 
        new Object[] { StringUtil.getMessage(e) });
    }
  }

  /**
   * Compares canonical paths, so ".." segments are resolved before the test. Path.startsWith
   * matches whole name elements, so out2/x is not inside out. A path equal to the folder itself,
   * or one whose canonical form cannot be computed, counts as outside.
   */
  private static boolean isInsideFolder(String folder, String path) {
    try {
      File base = new File(folder == null ? "" : folder).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    } catch (IOException e) {
      return false;
    }
  }

  // keeps quotes and markup in a table name from breaking the generated attribute
  private static String escapeXmlAttribute(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  protected String getExtraAttributes() throws PrefixedException {
    return "";
  }

  protected abstract String buildColumnsXml()
    throws PrefixedException;

  protected abstract String buildIndexXml()
    throws PrefixedException;

  protected abstract String buildMethodScript(String method)
    throws PrefixedException;

  /**
   * Returns the eight attributes of column idx in a fixed order: name, data type, size, scale, key
   * flag, null flag, default and auto-increment. An index out of range, or no column list at all,
   * raises the mismatch error.
   */
  protected String[] getColumnAttributes(int idx) throws PrefixedException {
    ColumnDescriptor[] cds = loadColumns();
    if ((cds == null) || (idx < 0) || (idx >= cds.length)) {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "The count of attribute for columns does not match.");
    }

    String[] values = new String[8];
    values[0] = cds[idx].getValue("ColumnName");

    values[1] = cds[idx].getValue("ColumnDataType");

    values[2] = cds[idx].getValue("ColumnSize");

    values[3] = cds[idx].getValue("ColumnScale");

    values[4] = cds[idx].getValue("ColumnIsKey");

    values[5] = cds[idx].getValue("ColumnIsNull");

    values[6] = cds[idx].getValue("ColumnDefault");

    values[7] = cds[idx].getValue("ColumnAutoIncrement");

    return values;
  }

  /**
   * Returns 0 when no temp table is named, so a loop from 0 to count minus 1 makes no calls to
   * getColumnAttributes.
   */
  protected int getColumnCount() throws PrefixedException {
    ColumnDescriptor[] cds = loadColumns();
    return cds == null ? 0 : cds.length;
  }

  /**
   * The first successful call reads the temp table's column descriptors through the connection's
   * session, and later calls return the cached array. A read failure becomes a CORE error, and the
   * next call tries the read again.
   */
  private ColumnDescriptor[] loadColumns() throws PrefixedException
  {
    if (this.columnDefs != null) {
      return this.columnDefs;
    }
    String tempTableName = this.context.getValue("UserTableTempTable");

    if (StringUtil.isNullOrEmpty(tempTableName)) {
      return null;
    }

    // Falls back to the connection object in the stored context when the field has not been set.
    ConnectionInfo connInfo = this.connection;
    if (connInfo == null)
    {
      connInfo = (ConnectionInfo)this.context.getObject("connection");
    }
    try
    {
      this.columnDefs = TableSchemaReader.readColumns(connInfo.getSession(), 
        tempTableName, 
        tempTableName, null, 
        false, true);
    }
    catch (Exception e)
    {
      throw ErrorWrapper.create(ErrorCategory.CORE, 
        "Writing CreateSchema script is failed. Error:{0}", 
        new Object[] { StringUtil.getMessage(e) });
    }

    return this.columnDefs;
  }
}
