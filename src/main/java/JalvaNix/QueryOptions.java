package JalvaNix;

import java.util.Vector;

public abstract class QueryOptions {
    private final ParserState state;
    private BaseQueryTranslator translator;
    private String query;
    protected DialectParameters parameters;
    protected Vector typeInfo;
    protected QueryFormatOptions formatOptions = QueryFormatOptions.DEFAULT;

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
        return new DialectTextWriter(typeMapping instanceof OracleTypeMapping ? "Oracle" : null);
    }

    public static QueryOptions create(SqlRendererBase renderer) {
        return new SqlTextWriter(renderer);
    }

    public static QueryOptions forDialect(String dialect) {
        return new DialectTextWriter(dialect);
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
        return false;
    }

    public void setContext(RenderContext context) {
        throw new UnsupportedOperationException();
    }

    public void setParameters(DialectParameters parameters) {
        this.parameters = parameters;
    }

    public void setTypeInfo(Vector typeInfo) {
        this.typeInfo = typeInfo;
    }

    public void setFormatOptions(QueryFormatOptions formatOptions) {
        this.formatOptions = formatOptions;
    }

    // Runs the attached translator on the statement
    public void build(ParsedStatement node) throws PrefixedException {
        translator.statement = node;
        try {
            query = translator.build();
        } catch (PrefixedException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorWrapper.wrap(e, new ErrorDetails(ErrorCategory.SQL, 393220,
                    "Could not build input query: " + StringUtil.getMessage(e)));
        }
    }

    public String getQuery() throws PrefixedException {
        return query;
    }

    public String format(ParsedStatement node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String format(String sql) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String render(String sql) throws Exception {
        throw new UnsupportedOperationException();
    }
}
