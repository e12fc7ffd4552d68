/*
 * Builds a JSON tree of JsonNode objects through start, close and add calls, and renders it with
 * toString. current points at the open container: each start call adds a child to it and moves
 * into the child, and each close call moves back to the parent. Closing the top node sets atRoot
 * instead. kind records whether the root is an object or an array, or is STATE_ROOT once an object
 * opens directly under a root array.
 */
package JalvaNix;

class JsonBuilder
{
    public static int STATE_OBJECT = 0;
    public static int STATE_ARRAY = 1;
    public static int STATE_ROOT = 2;

    private String name = "";
    private int kind = STATE_ARRAY;
    /**
     * Null until the first start call. addValue, finish, the close calls and toString all expect
     * it to be set.
     */
    private JsonNode current = null;
    private boolean atRoot = true;
    private boolean prettyPrint = true;
    private EmptyBodyMode emptyMode = EmptyBodyMode.EMPTY_STRING;
    private boolean includeEmpty = true;

    //
    // Constructors
    //
    public JsonBuilder(String name, boolean indent, EmptyBodyMode mode, boolean includeEmpty)
    {
        this.name = name;
        this.prettyPrint = indent;
        this.emptyMode = mode;
        this.includeEmpty = includeEmpty;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean isAtRoot()
    {
        return this.atRoot;
    }
    
    //converts pair body to string
    @Override
    public String toString()
    {
        StringBuilder body = new StringBuilder();
        this.current.write("", body, this.prettyPrint);
        // Only output that is exactly [] or {} counts as empty. Whitespace from pretty printing
        // would make it longer and skip this check.
        if (isEmptyBrackets(body))
        {
            // EMPTY_STRING gives "", NULL gives null, and any other mode keeps the brackets.
            switch (this.emptyMode)
            {
            	case EMPTY_STRING:
            		return "";
            	case NULL:
            		return null;
                default:
                    return body.toString();
            }
        }
        return body.toString();
    }

    private boolean isEmptyBrackets(StringBuilder body)
    {
        return body.length() == 2 
            && ((body.charAt(0) == '[' && body.charAt(1) == ']') || 
                (body.charAt(0) == '{' && body.charAt(1) == '}'));
    }

    public void finish() throws PrefixedException
    {
        this.current.complete();
    }

    public void startArray(String name) throws PrefixedException
    {
        if (this.current == null)
        {
            this.current = new JsonNode(JsonNodeType.ARRAY, name);
            this.kind = STATE_ARRAY;
        }
        else
        {
            JsonNode child = new JsonNode(JsonNodeType.ARRAY, name);
            child.setParent(this.current);
            this.current.addChild(child);
            this.current = child;
        }
        this.atRoot = false;
    }

    public void closeArray() throws PrefixedException
    {
        // At the top node, current is kept so that toString can still render the whole tree, and
        // only atRoot is set.
        if (this.current.getParent() != null)
        {
            this.current = this.current.getParent();
        }
        else
        {
            this.atRoot = true;
        }
    }

    public void startObject(String name, boolean named) throws PrefixedException
    {
        if (this.current == null)
        {
            this.current = new JsonNode(JsonNodeType.OBJECT, name, null, JsonNodeType.NONE, null, named);
            this.kind = STATE_OBJECT;
        }
        else
        {
            // For example, startArray then startObject sets kind to STATE_ROOT, because the object
            // opens directly under the top array.
            if (this.current.getParent() == null)
            {
                if (this.current.getType() == JsonNodeType.ARRAY)
                {
                    this.kind = STATE_ROOT;
                }
            }
            JsonNode child = new JsonNode(JsonNodeType.OBJECT, name, null, JsonNodeType.NONE, null, named);
            child.setParent(this.current);
            this.current.addChild(child);
            this.current = child;
        }
        this.atRoot = false;
    }

    public void closeObject() throws PrefixedException
    {
        if (this.current.getParent() != null)
        {
            this.current = this.current.getParent();
        }
        else
        {
            this.atRoot = true;
        }
    }

    public void addValue(String name, String value) throws PrefixedException
    {
        // Values are added to the open container without moving current, so several values can
        // follow one another.
        JsonNode child = new JsonNode(JsonNodeType.VALUE, name, value);
        this.current.addChild(child);
    }
}
