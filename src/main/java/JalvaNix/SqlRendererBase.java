package JalvaNix;

public abstract class SqlRendererBase {
    public abstract String render(QueryNode node) throws Exception;
}
