package JalvaNix;

public class ServerInfoRequest extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "GET /pools";
    }

    /** Pushes one row with the server's implementationVersion. */
    @Override
    public void execute(RequestContext context) throws PrefixedException {
        JsonEventParser json = get(context, "/pools");
        if (json.hasPath("/json/implementationVersion")) {
            json.setPath("/json/implementationVersion");
            context.put("implementationVersion", StringUtil.unquote(json.getValue(), false));
            context.commitColumn();
        }
    }

    /** GETs a path of the management REST API and reads the answer's JSON. */
    static JsonEventParser get(RequestContext context, String path) throws PrefixedException {
        CouchbaseRestClient client = new ServerInfoRequest();
        client.configure(context);
        HttpResponseBuffer response = new HttpResponseBuffer(context);
        response.setBuffered(true);
        client.sendRequest("GET", path, null, null, response);
        JsonEventParser json = new JsonEventParser();
        json.setBuildDom(true);
        json.setInput(response.getContent());
        json.parse();
        return json;
    }
}
