/*
 * A final class that copies the given expressions and items, in array order, into lists and keeps
 * a connector pair. The getters return those same lists, so changes made through them change the
 * bundle.
 */
package JalvaNix;

final public class SchemaBundle
{
    private ExpressionList<QueryItem> items = new ExpressionList<>();
    private ExpressionList<Expression> expressions = new ExpressionList<>();
    private ConnectorPair schema;

    public SchemaBundle(Expression[] expressionArray, QueryItem[] itemArray, ConnectorPair cp)
    {
        for (QueryItem item : itemArray)
            this.items.add(item);

        for (Expression expression : expressionArray)
            this.expressions.add(expression);

        this.schema = cp;
    }

    public ExpressionList<QueryItem> getItems()
    {
        return items;
    }

    public ExpressionList<Expression> getExpressions()
    {
        return expressions;
    }

    public ConnectorPair getSchema()
    {
        return schema;
    }
}
