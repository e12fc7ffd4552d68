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
    return super.rewriteTable(rewriteColumnName(value));
  }
  
  @Override
  protected SelectColumn rewriteColumn(SelectColumn value)
      throws Exception {
    TableRef tn = value.getTable();
    if (value instanceof Identifier && tn != null) {
      TableRef tn2 = rewriteTable(tn);
      if (tn2 != tn) {
        return value instanceof StarExpression
            ? new StarExpression(tn2)
            : new Identifier(tn2, value.getColumnName(),
                value.getAlias(), value.getOrdinal(),
                value.getOptions());
      }
    }
    return super.rewriteColumn(value);
  }
  
  TableRef rewriteColumnName(
      TableRef tn) throws Exception {
    String tableName = tn.getName();
    if (TableNames.needsResolving(tableName)) {
      String resolvedName = NameResolver.resolve(tableName);
      if (StringUtil.equalsIgnoreCase("LastResultInfo",
          resolvedName)) {
        ResultInfoCache db =
            connectionInfo.getResultInfoCache();
        if (!db.contains(
            "LastResultInfo")) {
          db.create();
        }
      }
      TableRef.Builder mr =
          TableRef.builder(tn).name(resolvedName);
      if (!tn.aliasDiffers()) mr.alias(resolvedName);
      tn = mr.build();
    }
    return tn;
  }
}
