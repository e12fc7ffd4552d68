package JalvaNix;

public abstract class AbstractBuilder {
    protected final RequestContext request;

    protected AbstractBuilder(RequestContext request) {
        this.request = request;
    }

    protected abstract void handleObject(Object request);

    protected abstract Object buildWithObject(QueryCall cb, Object request) throws Exception;

    protected abstract Object buildFromObject(CommandCall cb, Object request) throws Exception;
}
