/*
 * A column node whose value comes from its first child expression. prepare prepares the base node
 * first and then that child, and resolveChild returns the child's evaluation. The column info it
 * builds uses the alias for both name fields and takes its type settings from
 * TypeDefaults.DEFAULT.
 */
package JalvaNix;

class FirstChildNode extends ColumnNode
{
  public FirstChildNode(Clause clause, ExpressionNode resultElement)
  {
    super(clause, resultElement);
  }

  @Override
  protected Argument buildInfo(ResolveContext context) throws Exception {
    TypeDefaults defaultProps = TypeDefaults.DEFAULT;

    return new Argument(-1, "", "", null, null, 
      this.alias, this.alias, 
      getDataType(), 
      defaultProps.typeName, 
      defaultProps.columnSize, 
      defaultProps.precision, 
      defaultProps.scale, false, 
      false, false, true, true, 
      false, 
      false, 
      null, null, null);
  }

  @Override
  public void prepare(ResolveContext context) throws Exception
  {
    super.prepare(context);

    ((ChildExpression)getChildren().get(0)).prepare(context);
  }

  @Override
  protected ConstantValue resolveChild(EvalContext context, Argument targetInfo, boolean fetchRow) throws Exception
  {
    return ((ChildExpression)getChildren().get(0)).evaluate(context);
  }
}
