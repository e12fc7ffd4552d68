package JalvaNix;

class FirstChildNode extends ColumnNode
{
  public FirstChildNode(Clause clause, ExpressionNode resultElement)
  {
    super(clause, resultElement);
  }

  @Override
  protected ColumnInfo buildInfo(ResolveContext context) throws Exception {
    TypeDefaults defaultProps = TypeDefaults.DEFAULT;

    return new ColumnInfo(-1, "", "", null, null, 
      getDataType(), this.alias, 
      defaultProps.typeName, 
      0, 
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
  protected ConstantValue resolveChild(EvalContext context, ColumnInfo targetInfo, boolean fetchRow) throws Exception
  {
    return ((ChildExpression)getChildren().get(0)).evaluate(context);
  }
}
