package JalvaNix;

public class SearchIndexExecutor extends CouchbaseRestClient implements SchemaSource, OptionsAware {
    @Override
    public String getDescription() {
        return "POST /api/index/{SearchIndexName}/query";
    }

    /** Pushes one row per hit of the query: its id, score, index and the other members (as JSON text). */
    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("ExecuteSearchIndex", "SearchIndexName");
        requireParameter("ExecuteSearchIndex", "QueryRequest");
        HttpResponseBuffer response = new HttpResponseBuffer(context);
        response.setBuffered(true);
        sendJson("POST", SearchIndexCreator.searchPort(context), SearchIndexCreator.indexPath(context) + "/query",
                context.getValue("QueryRequest"), response);
        JsonRowReader hits = new JsonRowReader(context);
        hits.setRowMode(true);
        hits.setStrict(false);
        hits.setHandler(this);
        hits.setPath("/hits");
        hits.setInput(response.getContent());
        hits.read();
    }

    @Override
    public void finish(RequestContext context) throws PrefixedException {
        context.commitColumn();
    }
}
