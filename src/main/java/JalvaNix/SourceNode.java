package JalvaNix;

public final class SourceNode extends SelectColumn implements SourceAware
{
 private final TableReference source;

 public SourceNode (TableReference t) { this(null, false, t); }

 public SourceNode (String name, TableReference t)
 {
  this(name, true, t);
 }

 public SourceNode (String name, boolean includeName, TableReference t)
 {
  super(name, name, includeName);
  source = t;
 }

 @Override
 public Expression getSource () { return source; }

 @Override
 public Object clone ()
 {
  SourceNode cn = new SourceNode(getName(), isNameIncluded(), source);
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
 public Literal createDefault () { return Literal.defaultValue(); }
}
