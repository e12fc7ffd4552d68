package JalvaNix;

public class CollectionDeleter extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "DELETE /pools/default/buckets/{bucket}/scopes/{scope}/collections/{name}";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("DeleteCollection", "bucket");
        requireParameter("DeleteCollection", "scope");
        requireParameter("DeleteCollection", "name");
        BucketDeleter.send(this, context, "DELETE", collectionsPath(context) + "/" + urlEncode(context.getValue("name")),
                null, null);
    }

    static String collectionsPath(RequestContext context) throws PrefixedException {
        return BucketDeleter.bucketPath(context.getValue("bucket")) + "/scopes/" + urlEncode(context.getValue("scope"))
                + "/collections";
    }
}
