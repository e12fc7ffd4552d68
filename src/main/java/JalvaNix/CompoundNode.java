package JalvaNix;

public class CompoundNode
  extends CompoundNodeBase
{
  private CompoundNodeBase left;
  private CompoundNodeBase right;
  private SetOperator context;
  private ExpressionList<ExtraItem> extraItems = new ExpressionList<>();
  
  public void setContext(SetOperator cop)
  {
    context = cop;
  }
  
  public SetOperator getContext()
  {
    return context;
  }
  
  public void setRight(CompoundNodeBase nd)
  {
    right = nd;
    if ((right != null) && (right.getPathExpressions() != null)) {
      for (ColumnExpression cinf : right.getPathExpressions()) {
        pathExpressions.add(cinf);
      }
    }
  }
  
  public CompoundNodeBase getLeft() {
    return left;
  }
  
  public CompoundNodeBase getRight() {
    return right;
  }
  
  public CompoundNode(CompoundNodeBase nd, ParseContext ctx)
  {
    super(ctx);
    left = nd;
    if ((left != null) && (left.getPathExpressions() != null)) {
      for (ColumnExpression cinf : left.getPathExpressions()) {
        pathExpressions.add(cinf);
      }
    }
  }
  
  @Override
  public void accept(SqlVisitor mdt)
    throws Exception
  {
    if (left != null) {
      left.accept(mdt);
    }
    if (right != null) {
      right.accept(mdt);
    }
  }
  
  @Override
  public TableRef findByName(String sid)
  {
    return left.findByName(sid);
  }
  
  @Override
  public ExpressionList<JoinClause> getRecords()
  {
    return left.getRecords();
  }
  
  @Override
  public ExpressionList<SelectColumn> getColumns()
  {
    return left.getColumns();
  }
  
  @Override
  public TableRef getSchema()
  {
    return left.getSchema();
  }
  
  @Override
  public void setRecords(ExpressionList<SelectColumn> itemagain)
  {
    left.setRecords(itemagain);
  }
  
  @Override
  public void setExtraItems(ExpressionList<ExtraItem> ese)
  {
    extraItems = ese;
  }
  
  @Override
  public ExpressionList<ExtraItem> getExtraItems()
  {
    if (extraItems == null) {
      return new ExpressionList<>();
    }
    return extraItems;
  }
  
  @Override
  public Object clone()
  {
    CompoundNode copy = new CompoundNode(null, null);
    copy.copyFrom(this);
    return copy;
  }
  
  @Override
  protected void copyFrom(QueryNode2 nd)
  {
    super.copyFrom(nd);
    CompoundNode source = (CompoundNode)nd;
    extraItems = (source.extraItems == null ? null : (ExpressionList)source.extraItems.clone());
    context = source.context;
    left = (source.left == null ? null : (CompoundNodeBase)source.left.clone());
    right = (source.right == null ? null : (CompoundNodeBase)source.right.clone());
  }
}
