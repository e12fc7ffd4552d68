/*
 * Pairs a final element list with an optional options expression; clone builds a new clause from
 * clones of both.
 */
package JalvaNix;

// LIMIT clause: the LIMIT and OFFSET items, the count also held as the options
public class LimitClause implements SyntaxNode
{
  private final ExpressionList<SelectColumn> elements;
  private Expression options;

  public LimitClause(ExpressionList<SelectColumn> elements)
  {
    this(elements, null);
  }

  public LimitClause(ExpressionList<SelectColumn> elements, Expression options)
  {
    this.elements = elements;
    this.options = options;
  }

  public ExpressionList<SelectColumn> getElements()
  {
    return this.elements;
  }

  public Expression getOptions()
  {
    return this.options;
  }

  @Override
  public Object clone()
  {
    LimitClause result = new LimitClause(
      (ExpressionList<SelectColumn>)this.elements.clone()
    );

    // Options is cloned only when present, so a clause built without options clones to one whose
    // options stays null.
    if(this.options != null)
    {
      result.options = (Expression)this.options.clone();
    }

    return result;
  }
}
