/*
 * Handles CREATE TABLE by first requiring a RAM quota option, then taking the target table name
 * and if-not-exists flag either from the parsed statement ("statement" mode, the default) or from
 * request attributes ("attrs" mode). The name is split into a bucket plus an optional flavor
 * value, or into bucket, scope and collection when collections are enabled for DDL, and a
 * TableProvisioner is built for those parts. Column definitions are derived only after the split,
 * because the flavor column check reads flavorExpr. Storage is provisioned before the metadata
 * entry is written, and a PrefixedException from either step rolls the provisioning back.
 */
package JalvaNix;

import java.sql.Types;
import java.util.ArrayList;

/**
 * CREATE TABLE className statement - actually creates the Couchbase
 * materialization of the table as well as cataloging to Metadata Store.
 *
 */
public class CreateTableStatement extends BaseProcedure implements SchemaSource {

    /**
     * Name parts set by execute and read by createTableMetadata and buildColumnDefinitions;
     * scopeName and collectionName are only set on the three-part collection path, flavorExpr and
     * flavorValue only on the flavor path, so the other pair keeps its prior value (null on a
     * fresh instance).
     */
    private String bucketName;
    private String scopeName;
    private String collectionName;
    private String flavorExpr;
    private String flavorValue;
    private String mode;
    /**
     * Parsed CREATE TABLE clause; when it is non-null after the mode handling in execute, its
     * columns are turned into a TableSchema and cataloged.
     */
    private CreateTarget targetStatement;

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Execute the statement to create a new Couchbase table.
     */
    @Override
    public void execute(RequestContext config)
            throws PrefixedException {
        configure(config);
        setProperty("CreateTable", "ddl");

        // The quota option is checked before the mode or name is read, so a missing or empty value
        // fails with a DATA_SOURCE error even for an otherwise valid request.
        if (StringUtil.isNullOrEmpty(this.options.getValue("CreateTableRamQuota"))) {
            throw ErrorWrapper.create(
                    new ErrorDetails.ErrorDetailsBuilder()
                    .category(
                            ErrorCategory.DATA_SOURCE)
                    .code(
                            327683).message("CreateTableRamQuota must be set when using a CREATE TABLE syntax")
                    .build());
        }

        String createdTableName = null;
        boolean ignoreIfExists = false;
        TableSchema ddlSchema = null;
        // A missing mode defaults to "statement" and the value is lowercased, so "ATTRS" is
        // treated like "attrs"; any other value ends in the error below.
        mode = StringUtil.defaultIfNull(config.getValue("mode"),
                "statement").toLowerCase();

        if (mode.equals("statement")) {
            targetStatement = ((SqlStatement) config.getObject("query")).getCreateTable();
            if (targetStatement == null) {
                throw ErrorWrapper.create(
                        new ErrorDetails.ErrorDetailsBuilder()
                                .category(ErrorCategory.SQL).code(393220)
                                .message("Could not determine the CREATE TABLE target table")
                                .build());
            }
            createdTableName = targetStatement.getTableName();
            // In statement mode the clause's IF NOT EXISTS flag decides whether an existing table
            // is tolerated; attrs mode reads CreateNotExist instead, defaulting to false.
            ignoreIfExists = targetStatement.isIfNotExists();
        } else if (mode.equals("attrs")) {
            createdTableName = config.getValue("TableName");
            ignoreIfExists = StringUtil.toBoolean(config.getValue("CreateNotExist"), false);
        } else {
            throw ErrorWrapper.create(
                    new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("Could not determine CREATE TABLE operational mode")
                            .build());
        }

        boolean collectionsForDDL = StringUtil.toBoolean(
                this.options.getValue("UseCollectionsForDDL"), false);
        TableProvisioner provisioner;
        // The bucket/flavor scheme is used unless the connection supports collections and
        // UseCollectionsForDDL is also true.
        if (!(this.supportsCollections && collectionsForDDL)) {
            String detectionScheme = this.options.getValue("TypeDetectionScheme");
            String flavorSeparator = this.options.getValue("FlavorSeparator");

            this.bucketName = createdTableName;
            // Only the first separator splits the name: with separator "_", "orders_invoice_2"
            // gives bucket "orders" and flavorValue "invoice_2", the value starting one character
            // past the separator.
            int pos = createdTableName.indexOf(flavorSeparator);
            if (pos != -1) {
                this.bucketName = createdTableName.substring(0, pos);
                this.flavorValue = createdTableName.substring(pos + 1);

                // The prefix test ignores case; "doctype=kind" yields flavorExpr "kind" by
                // dropping the eight prefix characters, while any other scheme falls back to
                // "docType".
                if (detectionScheme.toLowerCase().startsWith("doctype=")) {
                    this.flavorExpr = detectionScheme.substring(8);
                } else {
                    this.flavorExpr = "docType";
                }

                // The true flag tells the provisioner the name carried a flavor part; without a
                // separator the whole name is the bucket and false is passed.
                provisioner = new TableProvisioner(this.context, this.options,
                        this.bucketName, true, ignoreIfExists);
            } else {
                provisioner = new TableProvisioner(this.context, this.options,
                        this.bucketName, false, ignoreIfExists);
            }
        } else {
            String peSeparator = this.options.getValue("DataverseSeparator");

            this.bucketName = createdTableName;
            // The second separator is searched after the first: with "." as separator,
            // "travel.inventory.airline" gives bucket "travel", scope "inventory" and collection
            // "airline", and "a.b.c.d" leaves "c.d" as the collection.
            int pos1 = createdTableName.indexOf(peSeparator);
            int pos2 = createdTableName.indexOf(peSeparator, pos1 + 1);
            if (pos1 != -1 && pos2 != -1) {
                this.bucketName = createdTableName.substring(0, pos1);
                this.scopeName = createdTableName.substring(pos1 + 1, pos2);
                this.collectionName = createdTableName.substring(pos2 + 1);

                provisioner = new TableProvisioner(this.context, this.options,
                        this.bucketName,
                        this.scopeName,
                        this.collectionName,
                        ignoreIfExists);
            } else {
                // With fewer than two separators the whole name becomes the bucket, provisioned
                // like an unflavored table.
                provisioner = new TableProvisioner(this.context, this.options,
                        this.bucketName, false, ignoreIfExists);
            }
        }

        // Only attrs mode builds the writer; it receives whichever name-part fields the split
        // above set, and null for the rest.
        XmlCreateTableWriter xml = null;
        if (mode.equals("attrs")) {
            String peSeparator = this.options.getValue(
                    "PeriodsSeparator");
            xml = new XmlCreateTableWriter(peSeparator, this.bucketName,
                    this.scopeName, this.collectionName, this.flavorExpr, this.flavorValue);
            xml.buildAttributes(this.context);
            // the statement, where it is given, catalogs the table as well
            targetStatement = config.getObject("query") == null ? null
                    : ((SqlStatement) config.getObject("query")).getCreateTable();
        }
        // Must follow the name split, since buildColumnDefinitions checks for the flavor column
        // named by flavorExpr.
        if (targetStatement != null) {
            ddlSchema = buildColumnDefinitions();
        }

        try {
            // Provisioning comes first so metadata is only recorded for storage that was actually
            // created.
            provisioner.provision();

            createTableMetadata(createdTableName, xml, ddlSchema);
        } catch (PrefixedException rqe) {
            /*
             * If the metadata creation fails, roll back the provisioning.
             */
            provisioner.rollback();
            // The original exception is rethrown after rollback so the caller still sees the real
            // cause.
            throw rqe;
        }
    }

    /**
     * Create a new MetadataStore entry for this new Couchbase table.
     *
     * @param createdTableName The typename as used in the Metadata Store
     * @param xml The XML writer used in attrs mode; null for a DDL statement.
     * @param ds The TableSchema to use, if xml is null (DDL statement)
     * @throws PrefixedException if the metadata creation fails.
     */
    private void createTableMetadata(String createdTableName, XmlCreateTableWriter xml, TableSchema ds)
            throws PrefixedException {
        // In attrs mode the schema file is written before any metadata store work; xml is non-null
        // here because execute built it for the same mode.
        if (mode.equals("attrs")) {
            xml.writeSchemaFile(this.context);
        }
        // Without built column definitions no metadata store entry is made at all.
        if (ds != null) {

            try {
                MetadataStore metaDb = this.connection.getMetadataStore();
                // Flat key/value pairs; FlavorExpr becomes a filter made of the quoted flavorExpr
                // identifier, then = and the escaped flavorValue in double quotes, or empty
                // without a flavor, and Scope and Collection become empty strings for
                // non-collection tables.
                ArrayList<String> props = StringUtil.toList(new String[]{
                    "other:Bucket", this.bucketName,
                    "other:Scope", StringUtil.defaultIfNull(this.scopeName, ""),
                    "other:Collection", StringUtil.defaultIfNull(this.collectionName, ""),
                    "other:FlavorExpr", StringUtil.isNullOrEmpty(this.flavorExpr) ? "" : BaseProcedure.quoteIdentifier(this.flavorExpr) + " = \"" + StringUtil.escape(this.flavorValue, true) + "\"",
                    "other:FlavorValue", StringUtil.defaultIfNull(this.flavorValue, ""),
                    "other:ChildPath", "",
                    "other:IsExternal", "",
                    "other:IsArray", "false"});
                TableInfo tableInfo = new TableInfo(this.connection.getCatalog(),
                        this.connection.getSchema(),
                        createdTableName, "TABLE",
                        "",
                        "This table was created using a CREATE TABLE statement",
                        false,
                        props);
                metaDb.addTable(tableInfo);

                // Now that the Metadata Store knows about the table,
                // add in the column definitions, derived in the
                // buildColumnDefinitions() method when building a DDL
                metaDb.setTableColumns(TableRef.builder(this.connection.getCatalog(), this.connection.getSchema(), createdTableName).build(), ds.getColumns());
            } catch (PrefixedException rqe) {
                // PrefixedException passes through unchanged; any other exception is wrapped as a
                // METADATA error carrying its message.
                throw rqe;
            } catch (Exception e) {
                throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.METADATA,
                        0, "Could not create metadata for new table: " + StringUtil.getMessage(e)));
            }
        }
    }

    /**
     * Take the lexical effect of the parse and create the TableSchema to
     * describe this new table.
     */
    private TableSchema buildColumnDefinitions()
            throws PrefixedException {
        TableSchema ddlSchema = new TableSchema();
        TypeMapping typeMapper = this.connection.getTypeMapper();
        String peSeparator = this.options.getValue("PeriodsSeparator");
        boolean primaryKey = false;
        // Starts true when there is no flavor expression, so the flavor column check only applies
        // to flavored tables.
        boolean flavorFound = StringUtil.isNullOrEmpty(this.flavorExpr);
        int ordinal = 0;

        for (ColumnDefinition column : targetStatement.getColumns()) {
            // Exactly one column may be PRIMARY KEY and a second one fails; UNIQUE is only
            // rejected on non-key columns, because this else-if is skipped for the key column.
            if (column.primaryKey) {
                if (primaryKey) {
                    throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL).code(393220)
                            .message("Couchbase does not support compound primary keys")
                            .build());
                }
                primaryKey = true;
            } else if (column.unique) {
                throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                        .category(ErrorCategory.SQL).code(393220)
                        .message("Couchbase does not support UNIQUE constraints")
                        .build());
            }

            // Case-sensitive match against flavorExpr: a column named "docType" satisfies
            // flavorExpr "docType", but "doctype" does not.
            if (!flavorFound && this.flavorExpr.equals(column.name)) {
                flavorFound = true;
            }

            int dataType = TypeUtil.toSqlType(column.typeCode);
            String typeName = null, size = null, scale = null;
            // For DECIMAL and NUMERIC the column's typeName is handed to the mapper as the size
            // and typeArg as the scale, with no type name; other types pass only typeName.
            if (dataType == Types.DECIMAL || dataType == Types.NUMERIC) {
                size = column.typeName;
                scale = column.typeArg;
            } else {
                typeName = column.typeName;
            }

            int columnDataType, columnLength, columnScale;
            try {
                // The mapper settles the final SQL type, length and scale, and also receives the
                // column's primary key flag.
                ColumnDefaults defaults = typeMapper.getDefaults(dataType, typeName,
                        size, scale, column.primaryKey);
                columnDataType = defaults.dataType;
                columnLength = defaults.size;
                columnScale = defaults.scale;
            } catch (PrefixedException rqe) {
                throw rqe;
            } catch (Exception e) {
                throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL,
                        393220,
                        "Could not determine data type defaults for column " + column.name));
            }

            // The key column gets empty Field and PathSpec; other columns map to a field of the
            // same name and a bracketed path built with the PeriodsSeparator option.
            ArrayList<String> props = StringUtil.toList(new String[]{
                "other:IsKey", column.primaryKey ? "true" : "false",
                "other:Field", column.primaryKey ? "" : column.name,
                "other:PathSpec", column.primaryKey ? ""
                : PathSqlUtil.pathBrackets(column.name, peSeparator, false)
            });

            // Ordinals count from 0 in declaration order, and the mapped length fills all three
            // size arguments.
            Argument cr = new Argument(ordinal++, this.connection.getCatalog(), this.connection.getSchema(),
                    targetStatement.getTableName(), column.name, columnDataType,
                    columnLength, columnLength, columnLength, columnScale, column.nullable, false, false,
                    true, false, false, column.primaryKey,
                    null, "This column was created with a CREATE TABLE statement", props);

            ddlSchema.addColumn(cr);

        }

        // Check constraints and constraint satisfaction
        if (!primaryKey) {
            // Checked after the loop: a column list that is empty or has no key fails first, and
            // only then is a missing flavor column reported.
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("Cannot create table without a primary key")
                    .build());
        } else if (!flavorFound) {
            throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                    .category(ErrorCategory.SQL).code(393220)
                    .message("Expected table to have flavor column named "
                            + this.flavorExpr + " but did not find it")
                    .build());
        }

        return ddlSchema;
    }
}
