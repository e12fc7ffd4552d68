package JalvaNix;

import java.util.Hashtable;

public class UseKeysClause {
    private SchemaCache metadata;
    private Hashtable<String, TableSchema> tableSchemas;
    private Expression expression;
    private boolean keyCandidate;
    private String[] keys;
    private int segmentCount;
    private KeyFilter keyFilter;

    public UseKeysClause(SchemaCache metadata, Hashtable<String, TableSchema> tableSchemas) {
        this.metadata = metadata;
        this.tableSchemas = tableSchemas;
    }

    public void bind(QueryNode2 node, Expression condition) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Expression getExpression() {
        return expression;
    }

    public boolean isKeyCandidate() {
        return keyCandidate;
    }

    public String[] getKeys() {
        return keys;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public KeyFilter getKeyFilter() {
        return keyFilter;
    }
}
