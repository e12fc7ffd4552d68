/*
 * Translates a fixed set of catalog queries, each exactly "SELECT * FROM ASYS_...", into SQL over
 * sys_tables, sys_tablecolumns, sys_procedures, sys_procedureparameters, sys_primarykeys and
 * sys_foreignkeys, shaping the columns each result exposes. Id columns are SQL expressions built
 * by concatBracketedColumns, which gives bracketed paths such as [cat][schema][table], and by
 * concatKeyColumns, which gives underscore-joined keys such as pk_Orders_OrderId, so an id in one
 * result matches the id referenced in another. Table and view type filters come from the
 * connection settings, turned into quoted literal lists by quoteList. Query text that matches
 * nothing is returned unchanged.
 */
package JalvaNix;

class MetadataQueryRewriter extends SqlRewriter {
    public MetadataQueryRewriter(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    protected String rewriteQuery(String s) {
        StringBuilder buffer = new StringBuilder();
        if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_TABLES", s)) {
            buffer.append("SELECT ");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName"}, "Id"));
            buffer.append(", TableName, CatalogName, SchemaName");
            buffer.append("  FROM sys_tables");
            // A null or empty setting produces no WHERE clause, so every row of sys_tables is
            // returned.
            String quotedTableTypes = quoteList(connectionInfo.getSettings().getTableTypes());
            if (!StringUtil.isNullOrEmpty(quotedTableTypes))
                buffer.append(" WHERE TableType IN (").append(quotedTableTypes).append(")");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWS", s)) {
            buffer.append("SELECT ");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName"}, "Id"));
            buffer.append(", TableName, CatalogName, SchemaName");
            buffer.append("  FROM sys_tables");
            String quotedViewTypes = quoteList(connectionInfo.getSettings().getViewTypes());
            if (!StringUtil.isNullOrEmpty(quotedViewTypes))
                buffer.append(" WHERE TableType IN (").append(quotedViewTypes).append(")");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_TABLECOLUMNS", s) ||
                StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCOLUMNS", s)) {
            buffer.append("SELECT ");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName", "ColumnName"}, "Id")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName"}, "ParentId")).append(",");
            // A column that is both key and read-only gets IsNullable 0 and IsIdentity 1; other
            // columns map IsNullable and IsGeneratedColumn to 1 or 0. Default, MaxLength,
            // DateTimePrecision and Precision are always NULL.
            buffer.append("ColumnName, Ordinal,\n  CASE \n    WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 0\n    ELSE (CASE WHEN IsNullable THEN 1 ELSE 0 END)\n  END AS IsNullable,\n  _EF_DATA_TYPE_(DataType) as DataType,(CASE WHEN IsGeneratedColumn THEN 1 ELSE 0 END) AS IsDbGenerated, (CASE WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 1 ELSE 0 END) as IsIdentity,\n  NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, '' as CollationCatalog, \n  '' as CollationSchema, '' as CollationName, \n  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n  '' as CharacterSetName, 0 as IsMultiSet\n");
            buffer.append("FROM sys_tablecolumns ");

        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDURES", s)) {
            buffer.append("SELECT ");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "ProcedureName"}, "Id")).append(",");
            buffer.append("ProcedureName, CatalogName, SchemaName");
            buffer.append(" FROM sys_procedures");

        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONS", s)) {
            buffer.append("SELECT ");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "ProcedureName"}, "Id")).append(",");
            buffer.append("ProcedureName, '' as CatalogName, '' as SchemaName,\n");
            buffer.append("  'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n");
            buffer.append("  0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n");
            buffer.append("  '' as ReturnCollationSchema, '' as ReturnCollationName,\n");
            buffer.append("  '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n");
            buffer.append("  '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, false as IsAggregate, \n");
            buffer.append("  false as IsBuiltIn, false as IsNiladic\n");
            buffer.append("FROM sys_procedures WHERE ProcedureType = 'FUNCTION'");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDUREPARAMETERS", s) ||
                StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONPARAMETERS", s)) {
            buffer.append("SELECT ");
            // ParentId uses the same three-part path as the Id of ASYS_PROCEDURES, and the
            // four-part Id adds the parameter's column name.
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "ProcedureName", "ColumnName"}, "Id")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "ProcedureName"}, "ParentId")).append(",");
            buffer.append(" ColumnName as ParameterName, Ordinal, \n");
            // Direction 1 maps to IN and any other value, NULL included, to INOUT; the same
            // mapping is emitted again as Mode.
            buffer.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Direction, _EF_DATA_TYPE_(DataType) as DataType,\n");
            buffer.append("  NULL as MaxLength, NULL as DateTimePrecision,\n");
            buffer.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, ''as CollationCatalog, \n");
            buffer.append("  '' as CollationSchema, '' as CollationName, \n");
            buffer.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
            buffer.append("  '' as CharacterSetName, 0 as IsMultiSet,\n");
            buffer.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Mode, NULL as [Default]\n");
            buffer.append("FROM sys_procedureparameters ");
            buffer.append(" ORDER BY Id");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTS", s)) {
            buffer.append("SELECT ");
            buffer.append(concatKeyColumns(new String[]{"'pk'", "TableName", "ColumnName"}, "Id")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName"}, "TableName")).append(",");
            buffer.append(concatKeyColumns(new String[]{"'pk'", "TableName", "ColumnName"}, "ConstraintName")).append(",");
            buffer.append("0 as IsDeferrable,");
            buffer.append("0 as IsInitiallyDeferred,");
            buffer.append("'PRIMARY KEY' AS ConstraintType");
            buffer.append(" FROM sys_primarykeys");
            buffer.append(" UNION SELECT ");
            buffer.append("ForeignKeyName AS Id,");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName"}, "TableName")).append(",");
            buffer.append("ForeignKeyName AS ConstraintName,");
            buffer.append("0 as IsDeferrable,");
            buffer.append("0 as IsInitiallyDeferred,");
            buffer.append("'FOREIGN KEY' AS ConstraintType");
            buffer.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CHECKCONSTRAINTS", s)) {
            // Returns the id and Expression columns with no rows, since 0 = 1 is never true.
            buffer.append("SELECT '' as id, '' as Expression FROM sys_primarykeys WHERE 0 = 1");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", s) ||
                StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", s)) {
            buffer.append("SELECT ");
            // ConstraintId repeats the Id expressions of ASYS_CONSTRAINTS and ColumnId the
            // four-part Id of ASYS_TABLECOLUMNS, which lets these rows link the two results.
            buffer.append(concatKeyColumns(new String[]{"'pk'", "TableName", "ColumnName"}, "ConstraintId")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName", "ColumnName"}, "ColumnId"));
            buffer.append(" FROM sys_primarykeys");
            buffer.append(" UNION SELECT ");
            buffer.append("ForeignKeyName AS ConstraintId,");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName", "ColumnName"}, "ColumnId"));
            buffer.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", s)) {
            buffer.append("SELECT ");
            buffer.append("ForeignKeyName AS Id,");
            // Update and delete rules are reported as empty strings.
            buffer.append("'' as UpdateRule, '' as DeleteRule");
            buffer.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYS", s)) {
            buffer.append("SELECT ");
            buffer.append("ForeignKeyName AS Id,");
            buffer.append("_ROW_NUMBER_() as Ordinal,");
            buffer.append("ForeignKeyName AS ConstraintId,");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName", "ColumnName"}, "FromColumnId")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName"}, "ToColumnId"));
            buffer.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTS", s)) {
            buffer.append("(SELECT ");
            buffer.append(concatKeyColumns(new String[]{"'pk'", "c.TableName", "c.ColumnName"}, "Id")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"c.CatalogName", "c.SchemaName", "c.TableName"}, "TableName")).append(",");
            buffer.append(concatKeyColumns(new String[]{"'pk'", "c.TableName", "c.ColumnName"}, "ConstraintName")).append(",");
            buffer.append("0 as IsDeferrable,");
            buffer.append("0 as IsInitiallyDeferred,");
            buffer.append("'PRIMARY KEY' AS ConstraintType");
            buffer.append(" FROM sys_primarykeys c INNER JOIN sys_tables  t\n");
            buffer.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName");
            String viewTypeLiterals = quoteList(connectionInfo.getSettings().getViewTypes());
            if (!StringUtil.isNullOrEmpty(viewTypeLiterals))
                buffer.append(" AND t.TableType IN (").append(viewTypeLiterals).append(")");
            buffer.append(")");
            buffer.append(" UNION (SELECT ");
            buffer.append(" ForeignKeyName AS Id,");
            buffer.append(concatBracketedColumns(new String[]{"c.CatalogName", "c.SchemaName", "c.TableName"}, "TableName")).append(",");
            buffer.append("ForeignKeyName AS ConstraintName,");
            buffer.append("0 as IsDeferrable,");
            buffer.append("0 as IsInitiallyDeferred,");
            buffer.append("'FOREIGN KEY' AS ConstraintType");
            buffer.append(" FROM sys_foreignkeys c INNER JOIN sys_tables  t\n");
            buffer.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
            if (!StringUtil.isNullOrEmpty(viewTypeLiterals))
                buffer.append(" AND t.TableType IN (").append(viewTypeLiterals).append(")");
            buffer.append(")");
        } else if (StringUtil.equalsIgnoreCase("SELECT * FROM ASYS_VIEWFOREIGNKEYS", s)) {
            buffer.append("SELECT ");
            buffer.append("ForeignKeyName AS Id,");
            buffer.append("_ROW_NUMBER_() AS Ordinal,");
            buffer.append("ForeignKeyName AS ConstraintId,");
            buffer.append(concatBracketedColumns(new String[]{"CatalogName", "SchemaName", "TableName", "ColumnName"}, "FromColumnId")).append(",");
            buffer.append(concatBracketedColumns(new String[]{"ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName"}, "ToColumnId"));
            buffer.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
        }
        // Every matched branch writes at least "SELECT " or "(SELECT ", so an empty buffer means
        // no match and the original text is returned.
        if (buffer.length() == 0)
            return s;
        else
            return buffer.toString();
    }

    /**
     * Example: {"'pk'", "TableName", "ColumnName"} with alias Id gives REPLACE(CONCAT('pk', '_'
     * ,TableName, '_' ,ColumnName), '__', '') AS Id, which for Orders and OrderId yields
     * pk_Orders_OrderId. The REPLACE deletes each double underscore, so an empty TableName gives
     * pkOrderId.
     */
    private static String concatKeyColumns(String[] args, String s) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REPLACE(CONCAT(");
        for (int i = 0; i < args.length; i++) {
            if (i != 0) stringBuilder.append(", '_' ,");
            stringBuilder.append(args[i]);
        }
        stringBuilder.append("), '__', '')");
        // A null or empty alias leaves the bare expression without AS.
        if (!StringUtil.isNullOrEmpty(s)) {
            stringBuilder.append(" AS ");
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    /**
     * Example: three columns with alias Id give REPLACE(CONCAT('[',CatalogName, '][' ,SchemaName,
     * '][' ,TableName,']'), '[]', '') AS Id. Values c, s and t yield [c][s][t]; an empty
     * SchemaName leaves [c][][t], and the REPLACE removes the empty pair to give [c][t].
     */
    private static String concatBracketedColumns(String[] args, String s) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("REPLACE(CONCAT('[',");
        for (int i = 0; i < args.length; i++) {
            if (i != 0) stringBuilder.append(", '][' ,");
            stringBuilder.append(args[i]);
        }
        stringBuilder.append(",']'), '[]', '')");
        if (!StringUtil.isNullOrEmpty(s)) {
            stringBuilder.append(" AS ");
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    /**
     * Quotes each name of a comma-separated list as a SQL string literal: TABLE,VIEW gives 'TABLE','VIEW'.
     */
    private static String quoteList(String list) {
        // A null list returns null, which the isNullOrEmpty checks in rewriteQuery treat as no
        // filter.
        if (list == null) return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : list.split(",")) {
            String name = StringUtil.unquote(item, true);
            // Entries that unquote to null or empty are skipped, so "TABLE,,VIEW" gives two
            // literals and a list of only commas gives an empty string, again meaning no filter.
            if (StringUtil.isNullOrEmpty(name)) continue;
            if (stringBuilder.length() != 0) stringBuilder.append(",");
            stringBuilder.append(StringUtil.quoteLiteral(name));
        }
        return stringBuilder.toString();
    }
}
