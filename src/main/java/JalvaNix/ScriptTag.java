package JalvaNix;

import java.util.Enumeration;

/**
 * The &lt;script&gt; tag: runs its children. A nested script with a method runs only for that request method.
 */
public class ScriptTag implements StatementVisitor {
    static final TagNames NAMES = new TagNames("script", "rsb:script", "api:script", "arc:script");

    private PathNode node;
    private String name;
    private String method;

    public ScriptTag(PathNode node) throws TagException {
        this.node = node;
        this.name = NAMES.resolve(node);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            if (c.getName().equals("method")) {
                method = c.getValue();
            } else {
                throw new TagException(name, "Unknown attribute " + c.getName() + ".", node);
            }
        }
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        String requestMethod = request.getData().getValue("data:httpmethod");
        if (method != null && !method.equalsIgnoreCase(requestMethod == null ? "get" : requestMethod)) {
            return;
        }
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            request.runChildren(node);
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }
}
