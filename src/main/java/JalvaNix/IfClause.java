package JalvaNix;

import java.util.Vector;

/**
 * Base of the conditional tags: runs the children when the test holds, else the else children.
 */
public abstract class IfClause implements StatementVisitor {
    protected abstract PathNode getNode();

    protected abstract boolean test(ODataRequest request) throws PrefixedException;

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(getNode().ordinal);
        request.enter(this);
        try {
            if (test(request)) {
                request.runChildren(getNode());
            } else {
                runElse(getNode(), request);
            }
        } catch (PrefixedException e) {
            request.fail(this, e);
            throw e;
        } finally {
            request.leave(this);
        }
    }

    static void runElse(PathNode node, ODataRequest request) throws PrefixedException {
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object tag = ((PathNode) children.get(i)).userData;
            if (tag instanceof ElseClause) {
                ((ElseClause) tag).visit(request);
            }
        }
    }
}
