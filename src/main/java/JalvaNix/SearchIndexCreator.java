package JalvaNix;

public class SearchIndexCreator extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "PUT /api/index/{SearchIndexName}";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("CreateSearchIndex", "SearchIndexName");
        requireParameter("CreateSearchIndex", "SearchIndex");
        sendJson("PUT", searchPort(context), indexPath(context), context.getValue("SearchIndex"),
                new HttpResponseBuffer(context));
        context.put("Success", "true");
        context.commitColumn();
    }

    static String indexPath(RequestContext context) throws PrefixedException {
        return "/api/index/" + urlEncode(context.getValue("SearchIndexName"));
    }

    /** The search service's port: SearchPort, else 8094 (18094 with SSL). */
    static int searchPort(RequestContext context) throws PrefixedException {
        return StringUtil.toInt(context.getValue("SearchPort"),
                StringUtil.toBoolean(context.getValue("UseSSL"), false) ? 18094 : 8094);
    }
}
