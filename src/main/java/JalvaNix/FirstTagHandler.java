/*
 * Validates and runs a first tag in a parsed template tree. The constructor resolves the tag's
 * prefixed name, requires the parent node to be handled by a call or enum handler, and rejects any
 * attributes. visit then walks the child nodes in order, running each attached visitor inside an
 * enter and leave bracket on the request.
 */
package JalvaNix;

import java.util.Enumeration;

public class FirstTagHandler
implements StatementVisitor
{
  final static TagNames NAMES =
    new TagNames("first", "rsb:first", "api:first", "arc:first");

  private String name = null;
  private PathNode element;

  public FirstTagHandler(PathNode element)
  throws TagException
  {
    this.element = element;
    this.name = NAMES.resolve(element);

    TagChecks.check(this.element.getParent());

    if(!(this.element.getParent().userData instanceof CallTagHandler) &&
       !(this.element.getParent().userData instanceof EnumTagHandler))
    {
      throw new TagException(this.getName(), getName() + " can only be within "+
        TagNames.addPrefix(this.getName(), "call") + " or " +
        TagNames.addPrefix(this.getName(), "enum") + ".",
        this.element);
    }

    // Null or empty attributes pass; any attribute at all is an error.
    if(element.tagAttributes == null || element.tagAttributes.size() == 0)
    {
    }
    else
    {
      throw new TagException(this.getName(), getName() + " should not have any attributes.",
        this.element);
    }
  }

  @Override
  public void visit(ODataRequest request)
  throws PrefixedException
  {
    request.setPosition(this.element.ordinal);
    request.enter(this);

    try
    {
      Enumeration children = this.element.getChildren().elements();

      while(children.hasMoreElements())
      {
        StatementVisitor subVisitor = (StatementVisitor)((PathNode)children.nextElement()).userData;

        // Children with no attached visitor are skipped.
        if(subVisitor != null)
          subVisitor.visit(request);
      }
    }
    catch(PrefixedException ex)
    {
      // The failure is reported to the request before rethrowing, and leave still runs in finally.
      request.fail(this, ex);
      throw ex;
    }
    finally
    {
      request.leave(this);
    }
  }

  public String getName()
  {
    return this.name;
  }
}
