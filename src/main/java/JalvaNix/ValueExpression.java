package JalvaNix;

/**
 * An attribute-value template: literal text with [name] or [item.name] references, read from the item in scope or
 * from the named item when evaluated. A missing attribute reads as empty; \[ and \] are literal brackets.
 * [name | formatter(args) | ...] passes the value through the formatters (FormatterFilter).
 */
public class ValueExpression {
    private String text;
    private PathNode node;
    private boolean dynamic;

    public ValueExpression(String text, PathNode node) throws TagException {
        this.text = text;
        this.node = node;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '[') {
                dynamic = true;
                i = text.indexOf(']', i);
                if (i < 0) {
                    throw new TagException(node == null ? "rsb:expression" : node.getName(),
                            "The expression " + text + " has no closing ].", node);
                }
            }
        }
    }

    public String evaluate(ODataRequest request) throws PrefixedException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == '[' || text.charAt(i + 1) == ']')) {
                out.append(text.charAt(++i));
            } else if (c == '[') {
                int end = text.indexOf(']', i);
                out.append(resolve(text.substring(i + 1, end).trim(), request));
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String resolve(String reference, ODataRequest request) throws PrefixedException {
        if (reference.indexOf('|') >= 0) {
            return FormatterFilter.compile(reference, node).format(request, node);
        }
        AttributeItem item = request.getCurrentRow();
        String name = reference;
        int dot = reference.indexOf('.');
        if (dot > 0 && request.findItem(reference.substring(0, dot)) != null) {
            item = request.findItem(reference.substring(0, dot));
            name = reference.substring(dot + 1);
        }
        String value = item.getValue(name);
        return value == null ? "" : value;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    @Override
    public String toString() {
        return text;
    }
}
