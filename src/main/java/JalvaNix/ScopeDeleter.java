package JalvaNix;

public class ScopeDeleter extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "DELETE /pools/default/buckets/{bucket}/scopes/{name}";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("DeleteScope", "bucket");
        requireParameter("DeleteScope", "name");
        BucketDeleter.send(this, context, "DELETE", BucketDeleter.bucketPath(context.getValue("bucket")) + "/scopes/"
                + urlEncode(context.getValue("name")), null, null);
    }
}
