/*
 * Callback for visiting an OData request with a parent attribute item.
 */
package JalvaNix;

public interface NodeVisitor
{
  void visit(ODataRequest op, AttributeItem parentName)
    throws PrefixedException;
}
