package JalvaNix;

// RowSource holding select columns and an optional expression
public class CloneableRowSource implements SyntaxNode
{
  private final ExpressionList<SelectColumn> elements;
  private Expression options;

  public CloneableRowSource(ExpressionList<SelectColumn> elements)
  {
    this(elements, null);
  }

  public CloneableRowSource(ExpressionList<SelectColumn> elements, Expression options)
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
    CloneableRowSource result = new CloneableRowSource(
      (ExpressionList<SelectColumn>)this.elements.clone()
    );

    if(this.options != null)
    {
      result.options = (Expression)this.options.clone();
    }

    return result;
  }
}
