/*
 * Turns a tagged path node into a group of named keyword expressions and, when visited, evaluates
 * them into a new record. The record is emitted under a type name looked up in the service cache
 * by the node's prefix. The constructor reads each tag attribute into a ValueExpression. visit
 * brackets evaluation between state.enter and state.leave, and reports failures through state.fail
 * before rethrowing them.
 */
package JalvaNix;

import java.util.Enumeration;
import java.util.HashMap;

public class KeywordGroup implements StatementVisitor {

    static final TagNames aliasType = new TagNames("alias", null, null, null);

    protected HashMap<String, ValueExpression> keywords;
    protected String typeName;
    private String aliasName = null;

    private PathNode definition;

    public KeywordGroup(PathNode pathNode) throws TagException {
        keywords = new HashMap<String, ValueExpression>();
        typeName = "";

        definition = pathNode;

        aliasName = aliasType.resolve(definition);
        // The cast assumes the value cached under the node's prefix is a String.
        typeName = (String) ServiceConnection.getCache().get(definition.getPrefix());

        try {
            for (Enumeration e = definition.tagAttributes.elements(); e.hasMoreElements();) {
                TagAttribute next = (TagAttribute) e.nextElement();
                String name = next.getName();
                String value = next.getValue();
                keywords.put(name, new ValueExpression(value, definition));
            }
        } catch (PrefixedException e) {
            throw new TagException(aliasName, "Unable to parse keyword: " + e.getMessage(), definition);
        }
    }

    @Override
    public void visit(ODataRequest state) throws PrefixedException {

        state.setPosition(definition.ordinal);
        state.enter(this);
        try {
            evaluate(this, state);
        } catch (PrefixedException ex) {
            state.fail(this, ex);
            throw ex;
        } finally {
            // leave runs in finally, so every enter is matched by a leave even after a failure.
            state.leave(this);
        }
    }

    public static void evaluate(KeywordGroup group, ODataRequest state) throws PrefixedException {
        AttributeItem oldRecord = state.getRecord();
        AttributeItem newRecord = state.newRecord();

        // Keys come from a HashMap, so no particular evaluation order is promised.
        Enumeration keywords = StringUtil.keys(group.keywords);
        while (keywords.hasMoreElements()) {
            String name = (String) (keywords.nextElement());
            String value = (group.keywords.get(name)).evaluate(state);
            newRecord.setValue(name, value);
        }
        // The record that was current before this group ran becomes a child of the emitted one.
        newRecord.addChild(oldRecord);

        state.emit(group.typeName, newRecord, null, null, null);
    }
}
