package JalvaNix;

import java.util.Enumeration;

/**
 * The &lt;set attr value [item]&gt; tag: stores a value in the item (by default the item in scope).
 */
public class SetTag implements StatementVisitor {
    static final TagNames NAMES = new TagNames("set", "rsb:set", "api:set", "arc:set");

    private PathNode node;
    private String name;
    private ValueExpression attr;
    private ValueExpression value;
    private ValueExpression item;

    public SetTag(PathNode node) throws TagException {
        this.node = node;
        this.name = NAMES.resolve(node);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            if (c.getName().equals("attr")) {
                attr = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("value")) {
                value = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("item")) {
                item = new ValueExpression(c.getValue(), node);
            } else {
                throw new TagException(name, "Unknown attribute " + c.getName() + ".", node);
            }
        }
        if (attr == null) {
            throw new TagException(name, "Attribute 'attr' must be specified for " + name + ".", node);
        }
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            AttributeItem target = item == null ? request.getCurrentRow() : request.getItem(item.evaluate(request));
            target.putValue(attr.evaluate(request), value == null ? "" : value.evaluate(request));
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }
}
