package JalvaNix;

import java.util.Vector;

public abstract class QueryOptions {
    private final ParserState state;
    private BaseQueryTranslator translator;

    protected QueryOptions(ParserState state) {
        this.state = state;
    }

    public static QueryOptions getDefault() {
        return new SqlTextWriter(null);
    }

    public static QueryOptions create() {
        return new SqlTextWriter(null);
    }

    public static QueryOptions create(TypeMapping typeMapping) {
        throw new UnsupportedOperationException();
    }

    public static QueryOptions create(SqlRendererBase renderer) {
        return new SqlTextWriter(renderer);
    }

    public static QueryOptions forDialect(String dialect) {
        throw new UnsupportedOperationException();
    }

    public ParserState getState() {
        return state;
    }

    public void setTranslator(BaseQueryTranslator translator) {
        this.translator = translator;
    }

    public QueryOptions copy() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }

    public boolean isCollectErrors() {
        throw new UnsupportedOperationException();
    }

    public void setContext(RenderContext context) {
        throw new UnsupportedOperationException();
    }

    public void setParameters(DialectParameters parameters) {
        throw new UnsupportedOperationException();
    }

    public void setTypeInfo(Vector typeInfo) {
        throw new UnsupportedOperationException();
    }

    public void setFormatOptions(QueryFormatOptions formatOptions) {
        throw new UnsupportedOperationException();
    }

    public void build(QueryNode2 node) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public String getQuery() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    public String format(QueryNode2 node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String format(String sql) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String render(String sql) throws Exception {
        throw new UnsupportedOperationException();
    }
}
