/*
 * Serves the sys_keycolumns system table, which lists primary-key columns and foreign-key columns
 * from the request's connection. fetchRows takes catalog, schema, table and column filters from
 * the predicate and uses IsKey and IsForeignKey to decide which kinds of key to query. It adds one
 * row per matching key column, with primary-key rows before foreign-key rows. Each row is a vector
 * whose cells follow the column positions set up in initColumns.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class KeyColumnsTable extends SystemTable {
  public KeyColumnsTable()
    throws Exception {
    super("sys_keycolumns");
  }

  @Override
  public void initColumns()
    throws Exception {
    // The row vectors in fetchRows fill cells by these positions, so any reordering here must be
    // matched there.
    this.columns = new Argument[12];

    this.columns[0] = stringColumn(0, "CatalogName", 255);
    this.columns[1] = stringColumn(1, "SchemaName", 255);
    this.columns[2] = stringColumn(2, "TableName", 512);
    this.columns[3] = stringColumn(3, "ColumnName", 512);
    this.columns[4] = booleanColumn(4, "IsKey");
    this.columns[5] = booleanColumn(5, "IsForeignKey");
    this.columns[6] = stringColumn(6, "PrimaryKeyName", 255);
    this.columns[7] = stringColumn(7, "ForeignKeyName", 255);
    this.columns[8] = stringColumn(8, "ReferencedCatalogName", 512);
    this.columns[9] = stringColumn(9, "ReferencedSchemaName", 512);
    this.columns[10] = stringColumn(10, "ReferencedTableName", 512);
    this.columns[11] = stringColumn(11, "ReferencedColumnName", 512);

    super.initColumns();
  }

  @Override
  public List<ColumnDescriptor> fetchRows(ParseContext applyInfo, FilterCriteria predicate, PropertySet props)
    throws Exception {
    ResultSetContext rsInfo = (ResultSetContext)applyInfo;
    ConnectionInfo connInfo = rsInfo.getConnection();

    String catalogName = getFilterValue(predicate, "CatalogName", props);
    String schemaName = getFilterValue(predicate, "SchemaName", props);

    String tableName = getFilterValue(predicate, "TableName", props);

    List descriptors = new ArrayList();

    // A table that TableFilter excludes yields an empty list without any query.
    if ((!StringUtil.isNullOrEmpty(tableName)) && (TableFilter.isExcluded(tableName))) {
      return descriptors;
    }

    SystemTable.NameFilter nameMatcher = getNameFilter(predicate, "ColumnName", props);

    String isForeignKeyValue = getFilterValue(predicate, "IsForeignKey", props);

    String isKeyValue = getFilterValue(predicate, "IsKey", props);

    // with no flag given both key kinds are listed
    boolean foreign = true;
    boolean key = true;
    // Both flags given: each is used as read. Only IsForeignKey given: key rows are off. Only
    // IsKey given: foreign rows are off, so IsKey=false alone lists nothing. IsKey alone is read
    // with true as the default; every other read uses false.
    if ((isForeignKeyValue != null) && (isKeyValue != null)) {
      foreign = StringUtil.toBoolean(isForeignKeyValue, false);
      key = StringUtil.toBoolean(isKeyValue, false);
    } else if ((isForeignKeyValue != null) && (isKeyValue == null)) {
      foreign = StringUtil.toBoolean(isForeignKeyValue, false);
      key = false;
    } else if ((isForeignKeyValue == null) && (isKeyValue != null)) {
      key = StringUtil.toBoolean(isKeyValue, true);
      foreign = false;
    }

    RequestedColumn[] cols = getRequestedColumns(applyInfo);
    Argument[] retCols = selectColumns(this.columns, 
      cols);
    HashMap nameToFieldMap = buildNameIndex(retCols);

    if (key)
    {
      // Asks for primary keys only, not index columns, with catalog, schema and key name included.
      KeyQueryOptions criteria = new KeyQueryOptions();
      criteria.includePrimaryKeys = true;
      criteria.includeIndexes = false;
      criteria.includeCatalog = true;
      criteria.includeSchema = true;
      criteria.includeKeyName = true;
      try
      {
        KeyColumnInfo[] keyResults = connInfo.getKeyColumns(catalogName, schemaName, tableName, criteria);

        if (keyResults != null)
        {
          for (int i = 0; i < keyResults.length; i++) {
            KeyColumnInfo keyResult = keyResults[i];

            // A column pattern, when present, must match. Otherwise an exact column value, when
            // present, must equal the column name without regard to case. With neither, every
            // column passes.
            if ((nameMatcher.pattern != null) ? 
              (!StringUtil.matches(nameMatcher.pattern, 
              keyResult.getColumn())) : (
              (nameMatcher.value != null) && 
              (!StringUtil.equalsIgnoreCase(nameMatcher.value, 
              keyResult.getColumn()))))
              continue;
            // Each row is sized to the number of returned columns, and its cells are filled by
            // fixed position.
            Vector row = new Vector(retCols.length);
            row.setSize(retCols.length);
            row.set(0, keyResult.getCatalog());
            row.set(1, keyResult.getSchema());
            row.set(2, keyResult.getTable());

            row.set(3, keyResult.getColumn());
            // Key flags are stored as the strings "true" and "false". A primary-key row carries
            // its key name in cell 6 and leaves the foreign-key and referenced cells null.
            row.set(4, "true");
            row.set(5, "false");

            row.set(6, keyResult.getKeyName());
            row.set(7, null);

            row.set(8, null);
            row.set(9, null);
            row.set(10, null);
            row.set(11, null);

            fillExtraColumns(cols, row, keyResult);
            descriptors.add(new WrappedItem(new AttributeItem("", new AttributeSet(false, nameToFieldMap, row, null)), true));
          }
        }
      }
      catch (Exception e) {
        // Errors the caller asks to see are rethrown. A not-supported error returns an empty list
        // and skips the foreign-key pass. Any other error is dropped, and the foreign-key pass
        // still runs.
        if (shouldRethrow(applyInfo, e)) {
          throw e;
        }

        if (ErrorWrapper.isNotSupported(e))
        {
          return new ArrayList();
        }
      }
    }
    if (foreign)
    {
      try {
        ForeignKeyInfo[] foreignResults = connInfo.getForeignKeys(catalogName, schemaName, tableName, 1, true);

        // A null result yields no foreign-key rows rather than an error.
        for (int i = 0; (foreignResults != null) && (i < foreignResults.length); i++) {
          ForeignKeyInfo foreignResult = foreignResults[i];
          if ((nameMatcher.pattern != null) ? !StringUtil.matches(nameMatcher.pattern, foreignResult.getColumn())
              : (nameMatcher.value != null) && !StringUtil.equalsIgnoreCase(nameMatcher.value, foreignResult.getColumn()))
            continue;

          Vector row = new Vector(retCols.length);
          row.setSize(retCols.length);
          row.set(0, foreignResult.getCatalog());
          row.set(1, foreignResult.getSchema());
          row.set(2, foreignResult.getTable());

          row.set(3, foreignResult.getColumn());
          row.set(4, "false");
          row.set(5, "true");

          row.set(6, foreignResult.getPrimaryKeyName());
          row.set(7, foreignResult.getForeignKeyName());

          String refCatalogName = foreignResult.getReferencedCatalog();
          // When the result gives no referenced catalog or schema, the connection's own catalog or
          // schema fills the cell.
          row.set(8, refCatalogName != null ? refCatalogName : connInfo.getCatalog());

          String refSchemaName = foreignResult.getReferencedSchema();
          row.set(9, refSchemaName != null ? refSchemaName : connInfo.getSchema());

          row.set(10, foreignResult.getReferencedTable());
          row.set(11, foreignResult.getReferencedColumn());

          fillExtraColumns(cols, row, foreignResult);
          descriptors.add(new WrappedItem(new AttributeItem("", new AttributeSet(false, nameToFieldMap, row, null)), true));
        }
      }
      catch (Exception e) {
        if (shouldRethrow(applyInfo, e)) {
          throw e;
        }

        // Unlike the key pass, a not-supported error here keeps the primary-key rows already
        // gathered.
        if (ErrorWrapper.isNotSupported(e)) {
          return descriptors;
        }

      }

    }

    return descriptors;
  }
}
