package JalvaNix;

import java.util.Enumeration;

/**
 * The &lt;call op [input] [out]&gt; tag: runs the operation on the input item (by default the item in scope) and runs
 * its children once for each row, with the row in scope (and named by out); first runs only for the first row.
 */
public class CallTagHandler implements StatementVisitor {
    static final TagNames NAMES = new TagNames("call", "rsb:call", "api:call", "arc:call");

    private PathNode node;
    private String name;
    private ValueExpression op;
    private ValueExpression input;
    private ValueExpression out;

    public CallTagHandler(PathNode node) throws TagException {
        this.node = node;
        this.name = NAMES.resolve(node);
        Enumeration e = node.tagAttributes.elements();
        while (e.hasMoreElements()) {
            TagAttribute c = (TagAttribute) e.nextElement();
            if (c.getName().equals("op")) {
                op = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("input") || c.getName().equals("in")) {
                input = new ValueExpression(c.getValue(), node);
            } else if (c.getName().equals("out") || c.getName().equals("output")) {
                out = new ValueExpression(c.getValue(), node);
            } else {
                throw new TagException(name, "Unknown attribute " + c.getName() + ".", node);
            }
        }
        if (op == null) {
            throw new TagException(name, "Attribute 'op' must be specified for " + name + ".", node);
        }
    }

    @Override
    public void visit(ODataRequest request) throws PrefixedException {
        request.setPosition(node.ordinal);
        request.enter(this);
        try {
            final String outName = out == null ? null : out.evaluate(request);
            final int[] rows = { 0 };
            OutputDescriptor each = (req, row) -> {
                if (outName != null) {
                    req.setItem(outName, row);
                }
                req.enterRow(row);
                try {
                    req.runChildren(node, rows[0]++ == 0);
                } finally {
                    req.leaveRow();
                }
            };
            request.invokeByName(op.evaluate(request), PushTag.findItem(name, input, request),
                    new OutputAdapter(each), null, null);
        } catch (PrefixedException e) {
            request.fail(this, e);
            if (!request.catchError(node, e)) {
                throw e;
            }
        } finally {
            request.leave(this);
        }
    }
}
