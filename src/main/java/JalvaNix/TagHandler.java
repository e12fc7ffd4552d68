package JalvaNix;

/**
 * Base of the exist/notexist tags. The check (action, else the tag's default) is one of exist, notnull, notexist and
 * null, on the attribute attr of the item (by default the item in scope), or on the item itself when no attr is given.
 */
public abstract class TagHandler extends IfClause {
    protected PathNode path;
    protected ValueExpression filter;
    protected ValueExpression attribute;
    protected String action;
    protected ValueExpression item;
    protected String defaultCheck;

    public abstract String getTagName();

    @Override
    protected PathNode getNode() {
        return path;
    }

    @Override
    protected boolean test(ODataRequest request) throws PrefixedException {
        AttributeItem target = item == null ? request.getCurrentRow() : request.findItem(item.evaluate(request));
        String name = attribute == null ? null : attribute.evaluate(request);
        boolean exists = target != null && (name == null || target.findVector(name, true) != null);
        String value = exists && name != null ? target.findValue(name, true) : null;
        boolean empty = name == null ? !exists : value == null || value.length() == 0;
        String check = action != null ? action : defaultCheck;
        if (check.equals("exist") || check.equals("exists")) {
            return exists;
        } else if (check.equals("notnull")) {
            return !empty;
        } else if (check.equals("notexist") || check.equals("notexists")) {
            return !exists;
        } else if (check.equals("null")) {
            return empty;
        }
        throw new TagException(getTagName(), "Unknown action " + check + ".", path);
    }
}
