/*
 * An AND or OR node over a left and a right expression; it may also carry a join clause operand.
 * resolve combines the constant result types of both sides through LogicValues. With only one side
 * known, it sets a result only when that side decides the operator alone. A non-null operand makes
 * the node report a subquery, and the operand's table reference supplies its alias.
 */
package JalvaNix;

public class LogicalExpression extends BinaryNode implements ExpressionNode
{
  /**
   * When set, isCorrelated reports true whatever the children report.
   */
  private boolean preserveNull;
  private JoinClause operand;

  public LogicalExpression(OperatorToken logicalOp, ExpressionNode left, JoinClause right, boolean perseveNull)
  {
    super("LOGICAL", left, logicalOp);
    this.operand = right;
    this.preserveNull = perseveNull;
  }

  @Override
  public JoinClause getOperand() {
    return this.operand;
  }

  public LogicalOperator getOperator() {
    return getOperatorToken().getKind();
  }

  @Override
  public void resolve(ResolveContext context)
    throws Exception
  {
    super.resolve(context);

    ConstantValue resultType1 = getLeft().getResultType();
    ConstantValue resultType2 = getRight().getResultType();

    // With neither side constant, the result type is left unset.
    if ((resultType1 == null) && (resultType2 == null)) return;

    if ((resultType1 != null) && (resultType2 != null))
      setResultType(combine(resultType1, resultType2));
    else {
      // one known side decides the result only when it short-circuits the operator
      ConstantValue resultType = resultType1 != null ? resultType1 : resultType2;
      // For x AND FALSE, the result is FALSE whatever x is. For x AND TRUE nothing is set, because
      // x still decides the outcome; OR works the same way with TRUE.
      if (((getOperator() == LogicalOperator.And) && (resultType.equals(LogicValues.FALSE))) || 
        ((getOperator() == LogicalOperator.Or) && 
        (resultType.equals(LogicValues.TRUE)))) {
        setResultType(resultType);
      }
    }
  }

  @Override
  protected ConstantValue combine(ConstantValue t1, ConstantValue t2) {
    if (getOperator() == LogicalOperator.And)
      return LogicValues.and(t1, t2);
    if (getOperator() == LogicalOperator.Or) {
      return LogicValues.or(t1, t2);
    }
    // Any operator other than And or Or fails the assertion check, and UNKNOWN is returned if that
    // check returns.
    Assertions.check(false, "Not expected logical operator " + getOperator());
    return LogicValues.UNKNOWN;
  }

  @Override
  protected ConstantValue combineAll(ConstantValue t1, ConstantValue t2)
  {
    return combine(t1, t2);
  }

  @Override
  public boolean isCorrelated() {
    return  super.isCorrelated() || this.preserveNull;
  }

  @Override
  public boolean isLogical()
  {
    return true;
  }

  @Override
  public boolean hasSubquery()
  {
    return (this.operand != null) || super.hasSubquery();
  }

  @Override
  public String getAlias()
  {
    // Returns null when there is no operand or when the operand has no table reference.
    return this.operand == null ? null : this.operand.getTableRef() == null ? null : this.operand.getTableRef().getAlias();
  }
}
