package JalvaNix;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The &lt;info&gt; tag: the script's title, inputs, outputs and attrs. In info mode it pushes one row for itself and
 * one for each child (kind = info, input, output or attr, with the child's attributes) and stops the script;
 * otherwise it fills in the inputs' defaults and notes the attrs as the request's columns.
 */
public class InfoTag implements StatementVisitor {
    static final TagNames NAMES = new TagNames("info", "rsb:info", "api:info", "arc:info");

    private PathNode node;

    public InfoTag(PathNode node) throws TagException {
        this.node = node;
        NAMES.resolve(node);
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            boolean info = "info".equals(request.state.mode);
            if (info) {
                request.push(describe(node, "info"));
            }
            AttributeItem input = request.getCurrentRow();
            Vector children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                PathNode child = (PathNode) children.get(i);
                String kind = child.getLocalName();
                AttributeItem row = describe(child, kind);
                String name = row.getValue("name");
                if (info) {
                    request.push(row);
                } else if (kind.equals("input") && row.getValue("default") != null && input.findVector(name, false) == null) {
                    input.putValue(name, row.getValue("default"));
                } else if (kind.equals("attr")) {
                    String type = row.getValue("xs:type");
                    request.getColumns().putValue(name, type == null ? "string" : type);
                }
            }
            request.stopped = info;
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }

    private static AttributeItem describe(PathNode node, String kind) throws PrefixedException {
        AttributeItem row = new AttributeItem(kind);
        row.putValue("kind", kind);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            row.putValue(c.getPrefix().equals("") ? c.getName() : c.getPrefix() + ":" + c.getName(), c.getValue());
        }
        return row;
    }
}
