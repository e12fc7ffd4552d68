package JalvaNix;

import java.util.Enumeration;

/**
 * The &lt;push&gt; tag: with op, runs the operation on the input item (by default the item in scope) and pushes its
 * rows; otherwise pushes the item (by default the item in scope) to the request's handler.
 */
public class PushTag implements StatementVisitor {
    static final TagNames NAMES = new TagNames("push", "rsb:push", "api:push", "arc:push");

    private PathNode node;
    private String name;
    private ValueExpression op;
    private ValueExpression input;
    private ValueExpression item;

    public PushTag(PathNode node) throws TagException {
        this.node = node;
        this.name = NAMES.resolve(node);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            if (c.getName().equals("op")) {
                op = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("input") || c.getName().equals("in")) {
                input = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("item")) {
                item = new ValueExpression(c.getValue(), node);
            } else {
                throw new TagException(name, "Unknown attribute " + c.getName() + ".", node);
            }
        }
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            if (op != null) {
                request.invokeByName(op.evaluate(request), findItem(name, input, request), null, null, null);
            } else {
                request.push(findItem(name, item, request));
            }
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }

    /**
     * The named item, or the item in scope when no name is given.
     */
    static AttributeItem findItem(String tag, ValueExpression name, ODataRequest request) throws PrefixedException {
        if (name == null) {
            return request.getCurrentRow();
        }
        AttributeItem found = request.findItem(name.evaluate(request));
        if (found == null) {
            throw new PrefixedException(tag, "The item " + name.evaluate(request) + " could not be found.");
        }
        return found;
    }
}
