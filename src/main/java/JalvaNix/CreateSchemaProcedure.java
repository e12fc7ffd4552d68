package JalvaNix;

import java.io.File;

/**
 * CREATESCHEMA.RSB (couchbaseadoCreateSchema): the schema file of a table the connection lists, written from its
 * columns: FileName (else Location/TableName.rsd), replaced when Overwrite is true.
 */
public class CreateSchemaProcedure extends CreateSchemaScriptBuilder {
    private TableInfo table;
    private Argument[] columns;

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        connection = (ConnectionInfo) context.getObject("connection");
        String name = context.getValue("TableName");
        try {
            for (TableInfo info : connection.listTables(true)) {
                table = info.getName().equalsIgnoreCase(name) ? info : table;
            }
            if (table == null) {
                throw ErrorWrapper.create(ErrorCategory.METADATA, "A table could not be found with the name [{0}].",
                        new Object[] { name });
            }
            columns = connection.findColumns(connection.getCatalog(), connection.getSchema(), table.getName());
        } catch (PrefixedException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, ErrorCategory.METADATA);
        }
        String fileName = context.getValue("FileName");
        File file = new File(StringUtil.isNullOrEmpty(fileName)
                ? StringUtil.combinePath(connection.getLocation(), table.getName() + ".rsd") : fileName);
        if (StringUtil.toBoolean(context.getValue("Overwrite"), false)) {
            file.delete();
        }
        context.getDescriptor().set("location", file.getAbsoluteFile().getParent());
        context.getDescriptor().set("TableName", file.getName().replaceAll("(?i)\\.rsd$", ""));
        writeSchemaFile(context);
    }

    @Override
    protected String getExtraAttributes() throws PrefixedException {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] { "Bucket", "Scope", "Collection", "FlavorExpr", "FlavorValue", "ChildPath",
                "PathSpec", "IsArray", "IsExternal" }) {
            String value = table.getProperty("other:" + key);
            if (value != null) {
                sb.append(" other:").append(key.toLowerCase()).append("=\"").append(escape(value)).append('"');
            }
        }
        return sb.toString();
    }

    @Override
    protected String buildColumnsXml() throws PrefixedException {
        StringBuilder sb = new StringBuilder();
        for (Argument column : columns) {
            sb.append("  <attr name=\"").append(escape(column.getName())).append("\" xs:type=\"")
                    .append(escape(StringUtil.defaultIfNull(column.getTypeName(), "string"))).append('"')
                    .append(column.isPrimaryKey() ? " key=\"true\" other:iskey=\"true\"" : "")
                    .append(" columnsize=\"").append(column.getColumnSize()).append('"');
            for (String key : new String[] { "Field", "PathSpec" }) {
                sb.append(" other:").append(key.toLowerCase()).append("=\"")
                        .append(escape(StringUtil.defaultIfNull(column.getProperty("other:" + key), ""))).append('"');
            }
            sb.append(" desc=\"").append(escape(StringUtil.defaultIfNull(column.getDescription(), ""))).append("\" />\n");
        }
        return sb.toString();
    }

    @Override
    protected String buildIndexXml() throws PrefixedException {
        return "";
    }

    @Override
    protected String buildMethodScript(String method) throws PrefixedException {
        return " <api:push op=\"couchbaseadoExecuteRequest\" input=\"_input\" />";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
