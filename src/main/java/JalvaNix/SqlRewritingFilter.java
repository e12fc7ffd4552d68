package JalvaNix;

/**
 * Extends the {@link SqlRewriter} expression rewriter to adjust table references for a given level.
 */
public class SqlRewritingFilter extends SqlRewriter {

  /**
   * The level of this filter.
   */
  private int level = -1;

  /**
   * A value which indicates if null values are accepted.
   */
  private boolean nullable = false;

  /**
   * Constructs a new {@link SqlRewritingFilter}.
   * 
   * @param tablespace the table space the filter will be applied to.
   * @param level the nesting level this filter applies to.
   */
  public SqlRewritingFilter(SchemaRewriter tablespace, int level, boolean rewriteForView, boolean rewriteForVirtual) {
    // Construct the underlying filter.
    super(tablespace, rewriteForView, rewriteForVirtual);

    // Set the level.
    this.level = level;
  }

  /**
   * Sets the nullable value on the filter.
   */
  public void setNullable(boolean value) {
    nullable = value;
  }

  /**
   * Rewrites the given select column.
   */
  @Override
  protected SelectColumn rewriteSelectColumn(SelectColumn c) throws Exception {
    // A column is rebuilt only when the level rewrite returns a different TableRef object; the
    // check compares references, not contents.
    if (c instanceof Identifier && c.getTable() != null) {
      // Get the rewritten table reference.
      TableRef tref = SchemaRewriter.rewriteTable(c.getTable(), level);

      // If the table reference has changed, replace the column.
      if (tref != c.getTable()) {
        if (c instanceof StarExpression) {
          c = new StarExpression(tref);
        } else if (c.isAliased()) {
          // Alias and bind value are carried over so the column keeps its output name.
          c = new Identifier(tref, c.getName(), c.getAlias(), c.getBindValue());
        } else {
          c = new Identifier(tref, c.getName(), c.getBindValue());
        }
      }
    } else if (c instanceof FunctionCall) {
      // Ensure the function is supported for the target.
      FunctionCall fndef = (FunctionCall) c;

      // INDEXOF becomes INSTR(...) - 1 wrapped as an expression column, so a position INSTR
      // reports as 3 comes back as 2. This returns early and skips the base column rewrite.
      if (StringUtil.equalsIgnoreCase(fndef.getName(), "INDEXOF")) {
        FunctionCall function = new FunctionCall("INSTR", fndef.getAlias(), fndef.getArguments(), fndef.isAliased(), fndef.getOptions());
        BinaryExpression instrexp = new BinaryExpression(BinaryOperator.MINUS, function, new ColumnExpression(ValueType.NUMBER, "1"));
        return new ExpressionColumn(instrexp);
      }

    }

    return super.rewriteSelectColumn(c);
  }

  /**
   * Rewrites table references for the level of this filter.
   */
  @Override
  protected TableRef rewriteTableRef(TableRef tref) throws Exception {
    TableRef levelTableRef = SchemaRewriter.rewriteTable(tref, level);
    if (levelTableRef != tref) {
      return super.rewriteTableRef(levelTableRef);
    }
    return super.rewriteTableRef(tref);
  }

  /**
   * Rewrites INDEXOF calls as INSTR minus one.
   */
  @Override
  protected Expression rewriteFunction(Expression exp) throws Exception {
    if (exp instanceof FunctionCall) {
      // Ensure the function is supported for the target.
      FunctionCall fcall = (FunctionCall) exp;

      if (StringUtil.equalsIgnoreCase(fcall.getName(), "INDEXOF")) {
        // Same INDEXOF rewrite for expressions. It returns directly, so the call is not passed to
        // super.rewriteFunction.
        FunctionCall function = new FunctionCall("INSTR", fcall.getAlias(), fcall.getArguments(), fcall.isAliased(), fcall.getOptions());
        return new BinaryExpression(BinaryOperator.MINUS, function, new ColumnExpression(ValueType.NUMBER, "1"));
      }
    }

    return super.rewriteFunction(exp);
  }

  /**
   * Rewrites the given column.
   */
  @Override
  protected ColumnDefinition rewriteColumn(ColumnDefinition col) throws Exception {

    // Reset the default value unless nullable is set.
    if (!nullable && StringUtil.isNullOrEmpty(col.defaultValue)) {
      // Unless nullable is set, a null default becomes "", so the column always carries a default.
      col.defaultValue = "";
    }

    // Convert boolean literals of "bit" columns to 1 or 0.
    if (!StringUtil.isNullOrEmpty(col.typeName) && StringUtil.equalsIgnoreCase(col.typeName, "bit")) {
      // Only "true" and "false" in any case are converted; other values of a bit column pass
      // through unchanged.
      if (StringUtil.equalsIgnoreCase(col.value, "true")) {
        col.value = "1";
      } else if (StringUtil.equalsIgnoreCase(col.value, "false")) {
        col.value = "0";
      }
    }

    return super.rewriteColumn(col);
  }

}
