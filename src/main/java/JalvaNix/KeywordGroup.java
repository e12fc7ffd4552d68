package JalvaNix;

import java.util.Enumeration;
import java.util.HashMap;

public class KeywordGroup implements StatementVisitor {

    static final PrefixedEndpoints aliasType = new PrefixedEndpoints("alias", null, null, null);

    protected HashMap<String, KeywordExpression> keywords;
    protected String typeName;
    private String aliasName = null;

    private PathNode definition;

    public KeywordGroup(PathNode pathNode) throws DefinitionException {
        keywords = new HashMap<String, KeywordExpression>();
        typeName = "";

        definition = pathNode;

        aliasName = aliasType.resolve(definition);
        typeName = (String) ServiceConnection.getCache().get(definition.getPrefix());

        try {
            for (Enumeration e = definition.conditions.elements(); e.hasMoreElements();) {
                Condition next = (Condition) e.nextElement();
                String name = next.getName();
                String value = next.getValue();
                keywords.put(name, new KeywordExpression(value, definition));
            }
        } catch (ProcedureException e) {
            throw new DefinitionException(aliasName, "Unable to parse keyword: " + e.getMessage(), definition);
        }
    }

    @Override
    public void visit(ODataRequest state) throws ProcedureException {

        state.setPosition(definition.ordinal);
        state.enter(this);
        try {
            evaluate(this, state);
        } catch (ProcedureException ex) {
            state.reportError(this, ex);
            throw ex;
        } finally {
            state.leave(this);
        }
    }

    public static void evaluate(KeywordGroup group, ODataRequest state) throws ProcedureException {
        AttributeItem oldRecord = state.getRecord();
        AttributeItem newRecord = state.newRecord();

        Enumeration keywords = StringUtils.keys(group.keywords);
        while (keywords.hasMoreElements()) {
            String name = (String) (keywords.nextElement());
            Object value = (group.keywords.get(name)).evaluate(state);
            newRecord.set(name, value);
        }
        newRecord.setParent(oldRecord);

        state.emit(group.typeName, newRecord, null, null, null);
    }
}
