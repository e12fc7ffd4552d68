package JalvaNix;

import java.util.ArrayList;

public class BucketDeleter extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "DELETE /pools/default/buckets/{name}";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("DeleteBucket", "name");
        send(this, context, "DELETE", bucketPath(context.getValue("name")), null, null);
    }

    static String bucketPath(String bucket) {
        return "/pools/default/buckets/" + urlEncode(bucket);
    }

    /** Sends a management request and pushes the row that says it succeeded. */
    static void send(CouchbaseRestClient client, RequestContext context, String method, String path,
            ArrayList<String> names, ArrayList<String> values) throws PrefixedException {
        HttpResponseBuffer response = new HttpResponseBuffer(context);
        client.sendRequest(method, path, names, values, response);
        context.put("Success", "true");
        context.commitColumn();
    }
}
