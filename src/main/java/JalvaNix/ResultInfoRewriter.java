/*
 * Rewriter that swaps table references needing resolution for resolved ones and rebuilds column
 * identifiers to point at the swapped table; rewriteTable resolves first and then defers to the
 * base rewriter.
 */
package JalvaNix;

/**
 * This rewriter resolves table names that need resolving and, for
 * references to the LastResultInfo table, makes sure the table exists.
 */
class ResultInfoRewriter extends QueryRewriter {
  
  private final ConnectionInfo connectionInfo;
  
  ResultInfoRewriter(ConnectionInfo connectionInfo) {
    this.connectionInfo = connectionInfo;
  }
  
  @Override
  protected TableRef rewriteTable(TableRef value) throws Exception {
    return super.rewriteTable(resolveTableName(value));
  }
  
  @Override
  protected SelectColumn rewriteColumn(SelectColumn value)
      throws Exception {
    TableRef tn = value.getTable();
    if (value instanceof Identifier && tn != null) {
      TableRef rewrittenTable = rewriteTable(tn);
      // Reference inequality shows that resolution produced a new TableRef; an unchanged table
      // falls through to the base rewriter.
      if (rewrittenTable != tn) {
        // A star expression stays a star; other identifiers keep their column name, alias, ordinal
        // and options but take the new table.
        return value instanceof StarExpression
            ? new StarExpression(rewrittenTable)
            : new Identifier(rewrittenTable, value.getColumnName(),
                value.getAlias(), value.getOrdinal(),
                value.getOptions());
      }
    }
    return super.rewriteColumn(value);
  }
  
  TableRef resolveTableName(
      TableRef tn) throws Exception {
    String tableName = tn.getName();
    if (TableNames.needsResolving(tableName)) {
      String resolvedName = NameResolver.resolve(tableName);
      // Case is ignored here; the result-info cache table is created only when it is not already
      // present.
      if (StringUtil.equalsIgnoreCase("LastResultInfo",
          resolvedName)) {
        ResultInfoCache infoCache =
            connectionInfo.getResultInfoCache();
        if (!infoCache.contains(
            "LastResultInfo")) {
          infoCache.create();
        }
      }
      TableRef.Builder resolvedTableBuilder =
          TableRef.builder(tn).name(resolvedName);
      // An alias that does not differ from the name follows the resolved name, so the two stay in
      // step.
      if (!tn.aliasDiffers()) resolvedTableBuilder.alias(resolvedName);
      tn = resolvedTableBuilder.build();
    }
    return tn;
  }
}
