package JalvaNix;

/**
 * DROP TABLE [IF EXISTS] (SYS_TABLES.RSD with method DELETE): removes what the table is on the server, as
 * DeleteCollection and DeleteBucket do: its collection, else its bucket. A table of part of a bucket or collection (a
 * flavor or a child path) is not dropped.
 */
public class DropTableProcedure extends BaseProcedure implements SchemaSource {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext config) throws PrefixedException {
        configure(config);
        setProperty("DropTable", "ddl");
        CreateTarget target = ((SqlStatement) config.getObject("query")).getDropTable();
        TableInfo table = null;
        try {
            for (TableInfo info : connection.listTables(true)) {
                table = info.getName().equalsIgnoreCase(target.getTableName()) ? info : table;
            }
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, ErrorCategory.METADATA);
        }
        if (table == null && target.isIfNotExists()) {
            return;
        } else if (table == null) {
            throw ErrorWrapper.create(ErrorCategory.METADATA, "A table could not be found with the name [{0}].",
                    new Object[] { target.getTableName() });
        } else if (!StringUtil.isNullOrEmpty(table.getProperty("other:FlavorExpr"))
                || !StringUtil.isNullOrEmpty(table.getProperty("other:ChildPath"))) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("Only a table of a whole bucket or collection can be dropped")
                    .build());
        }
        String collection = table.getProperty("other:Collection");
        if (StringUtil.isNullOrEmpty(collection)) {
            this.options.set("name", table.getProperty("other:Bucket"));
            this.context.execute(new BucketDeleter(), this.options);
        } else {
            this.options.set("bucket", table.getProperty("other:Bucket"));
            this.options.set("scope", table.getProperty("other:Scope"));
            this.options.set("name", collection);
            this.context.execute(new CollectionDeleter(), this.options);
        }
        connection.getMetadataStore().dropTable(table.getName());
        connection.clearMetadataCache("TableColumns", table.getName());
    }
}
