/*
 * A select column whose expression is a wrapped ExpressionGroup; it accepts no names, is never
 * terminal, and defaults to Value.getDefault().
 */
package JalvaNix;

public final class SourceNode extends SelectColumn implements SourceAware
{
 private final ExpressionGroup source;

 /**
  * The unnamed form passes includeName false.
  */
 public SourceNode (ExpressionGroup t) { this(null, false, t); }

 public SourceNode (String name, ExpressionGroup t)
 {
  this(name, true, t);
 }

 public SourceNode (String name, boolean includeName, ExpressionGroup t)
 {
  super(name, name, includeName);
  source = t;
 }

 @Override
 public Expression getExpression () { return source; }

 @Override
 public Object clone ()
 {
  // The clone reuses this node's name, alias flag and ExpressionGroup instance rather than copying
  // the group.
  SourceNode cn = new SourceNode(getName(), isAliased(), source);
  cn.copyFrom(this);
  return cn;
 }


 @Override
 public boolean accepts (String name)
 {
  return false;
 }

 @Override
 public boolean isTerminal ()
 {
  return false;
 }

 @Override
 public Value createDefault () { return Value.getDefault(); }
}
