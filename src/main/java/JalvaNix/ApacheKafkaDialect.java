/*
 * Adapts the generic JDBC dialect to Kafka sources. configure runs the base setup and then
 * rebuilds the feature set so that data alteration, ALTER statements, temporaries and column
 * compression are switched off. rewrite turns a query wrapper around a leveled query into a plain
 * column list of the table, leaving out the Offset, Timestamp and Partition columns and adding the
 * leveled parameters, before base rewriting. open strips four alteration bits from a copy of the
 * open options when bit 1 is set.
 */
package JalvaNix;

public class ApacheKafkaDialect
extends JdbcDialect
{
  public ApacheKafkaDialect(DialectContext context)
  {
    super(context);
  }

  @Override
  public String getDisplayName()
  {
    return "ApacheKafka";
  }

  @Override
  protected void configure(boolean forConnection)
  throws Exception
  {
    // Base configuration comes first, and the feature overrides below are then applied on top of
    // it.
    super.configure(forConnection);

    this.disableDataAlteration();
  }

  public static boolean isKafkaUrl(String url)
  {
    return !StringUtil.isNullOrEmpty(url) && 
      (StringUtil.startsWithIgnoreCase(url, "kafka") ||
        StringUtil.startsWithIgnoreCase(url, "cdata.jdbc.apachekafka.ApacheKafkaDriver"));
  }

  private void disableDataAlteration()
  {
    this.features = this.createFeatures();

    this.features.alterationsDisabled = true;

    //Disable ALTER
    String[] bops = this.features.disabledStatements;

    // Grows the disabled list by one slot and puts ALTER last, so two existing entries become
    // three with ALTER at index 2; the existing array must be non-null.
    String[] ops = new String[bops.length + 1];
    System.arraycopy(bops, 0, ops, 0, bops.length);
    ops[ops.length - 1] = "ALTER";

    this.features.disabledStatements = ops;
    this.features.temporariesAllowed = false;
    this.features.columnCompressionDisabled = true;
  }

  @Override
  public String rewrite(ParsedStatement node)
  throws Exception
  {
    //Pre-scan for a "leveled query"
    if((node instanceof QueryWrapper) &&
       (((QueryWrapper)node).getInner() instanceof LeveledQuery))
    {
      LeveledQuery leveledQuery = (LeveledQuery) (((QueryWrapper)node).getInner());

      TableRef table = node.getTable();

      // Table structure, including the virtual columns
      Argument[] structure = this.getTableColumns(table.getCatalog(),
        table.getSchema(), table.getName(), (String) null);

      //Build a renderable query with NO virtual columns
      FromListStatement queryNode = new FromListStatement(null);
      queryNode.setTable(table);

      ExpressionList elements = new ExpressionList<>();
      for(Argument arg : structure)
      {
        //Remove virtual columns
        if(!StringUtil.equalsIgnoreCase(arg.getName(), "Offset") &&
           !StringUtil.equalsIgnoreCase(arg.getName(), "Timestamp") &&
           !StringUtil.equalsIgnoreCase(arg.getName(), "Partition"))
        {
          elements.add(ColumnExpressions.fromColumn(arg));
        }
      }

      // Add the leveled query parameters
      for(Parameter leveledParameter : leveledQuery.getParameters())
      {
        elements.add(leveledParameter);
      }

      queryNode.setColumns(elements);

      return super.rewrite(queryNode);
    }

    return super.rewrite(node);
  }

  @Override
  public TableCursor open(ResultSource iterator, TableRef table, OpenOptions options) throws Exception {
    OpenOptions opts = options.copy();

    // Other bits pass through unchanged, so flags 0x3D come out as 0x01.
    if(opts.isSet(1))
    {
      // Clear the alteration flags
      opts.flags &= ~8;
      opts.flags &= ~0x20;
      opts.flags &= ~4;
      opts.flags &= ~0x10;

      this.log(2, LogCategory.DIALECT.forSource(this.getProviderName()),
        "The column data type/size/drop/name alteration are disabled.", new Object[0]);
    }

    return super.open(iterator, table, opts);
  }
}
