package JalvaNix;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The &lt;choose value&gt; tag: runs the first case that matches the value, else its else children.
 */
public class ChooseClause implements StatementVisitor {
    static final TagNames NAMES = new TagNames("choose", "rsb:choose", "api:choose", "arc:choose");

    private PathNode node;
    private String name;
    private ValueExpression value;

    public ChooseClause(PathNode node) throws TagException {
        this.node = node;
        this.name = NAMES.resolve(node);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            if (c.getName().equals("value")) {
                value = new ValueExpression(c.getValue(), node);
            } else {
                throw new TagException(name, "Unknown attribute " + c.getName() + ".", node);
            }
        }
        if (value == null) {
            throw new TagException(name, "Attribute value must be specified.", node);
        }
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            String token = value.evaluate(request);
            Vector children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Object tag = ((PathNode) children.get(i)).userData;
                if (tag instanceof CaseMatcher && ((CaseMatcher) tag).matches(token, request)) {
                    ((CaseMatcher) tag).visit(request);
                    return;
                }
            }
            IfClause.runElse(node, request);
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }
}
