/*
 * Represents a set operation between two query nodes: a left and a right operand joined by a
 * SetOperator, plus the node's own extra items. The path expressions of each operand are added to
 * the inherited pathExpressions list when that operand is attached. Visitors walk the left operand
 * and then the right one. Name, record, column and schema lookups are answered by the left operand
 * alone.
 */
package JalvaNix;

public class CompoundNode
  extends CompoundNodeBase
{
  private CompoundNodeBase left;
  private CompoundNodeBase right;
  private SetOperator operator;
  /**
   * Starts as an empty list; setExtraItems may replace it with null, which getExtraItems hides
   * from callers.
   */
  private ExpressionList<ExtraItem> extraItems = new ExpressionList<>();
  
  public void setSetOperator(SetOperator operator)
  {
    this.operator = operator;
  }
  
  public SetOperator getSetOperator()
  {
    return operator;
  }
  
  /**
   * Calling this again adds the new operand's path expressions after the earlier ones, and nothing
   * is dropped.
   */
  public void setRight(CompoundNodeBase nd)
  {
    right = nd;
    if ((right != null) && (right.getPathExpressions() != null)) {
      for (ColumnExpression pathExpr : right.getPathExpressions()) {
        pathExpressions.add(pathExpr);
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
      for (ColumnExpression pathExpr : left.getPathExpressions()) {
        pathExpressions.add(pathExpr);
      }
    }
  }
  
  @Override
  public void accept(SqlVisitor treeVisitor)
    throws Exception
  {
    if (left != null) {
      left.accept(treeVisitor);
    }
    if (right != null) {
      right.accept(treeVisitor);
    }
  }
  
  /**
   * Needs a left operand; the right side is never consulted for lookups.
   */
  @Override
  public TableRef findByName(String nameToFind)
  {
    return left.findByName(nameToFind);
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
  public void setRecords(ExpressionList<SelectColumn> recordColumns)
  {
    left.setRecords(recordColumns);
  }
  
  @Override
  public void setExtraItems(ExpressionList<ExtraItem> extraItemList)
  {
    extraItems = extraItemList;
  }
  
  @Override
  public ExpressionList<ExtraItem> getExtraItems()
  {
    // A null field yields a fresh empty list, so items added to that list are not kept by the
    // node.
    if (extraItems == null) {
      return new ExpressionList<>();
    }
    return extraItems;
  }
  
  @Override
  public Object clone()
  {
    // The null operand and null context only build an empty shell; copyFrom then fills every field
    // from the source.
    CompoundNode copy = new CompoundNode(null, null);
    copy.copyFrom(this);
    return copy;
  }
  
  @Override
  protected void copyFrom(ParsedStatement nd)
  {
    super.copyFrom(nd);
    CompoundNode source = (CompoundNode)nd;
    extraItems = (source.extraItems == null ? null : (ExpressionList)source.extraItems.clone());
    operator = source.operator;
    // Operands are replaced by their own clone() results, while the operator object is shared by
    // reference.
    left = (source.left == null ? null : (CompoundNodeBase)source.left.clone());
    right = (source.right == null ? null : (CompoundNodeBase)source.right.clone());
  }
}
