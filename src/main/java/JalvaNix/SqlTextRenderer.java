package JalvaNix;

/** Renders a query node as SQL text using a copy of the given render context. */
 class SqlTextRenderer extends SqlRendererBase
{
 private RenderContext context;

 public SqlTextRenderer (RenderContext context)
 {
  // A null context uses a copy of DEFAULT. The renderer always works on its own copy.
  if (context == null)
  {
   this.context = RenderContext.DEFAULT.copy();
  }
  else
  {
   this.context = context.copy();
  }
 }

 @Override
 public String render (QueryNode node) throws Exception
 {
  // A new QueryOptions is built on every call, so render() keeps no state between nodes.
  QueryOptions sqlWriter = QueryOptions.create(this);
  sqlWriter.setContext(context);
  sqlWriter.build(node);
  return sqlWriter.getQuery();
 }
}
