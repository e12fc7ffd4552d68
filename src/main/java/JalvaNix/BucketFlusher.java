package JalvaNix;

public class BucketFlusher extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "POST /pools/default/buckets/{name}/controller/doFlush";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("FlushBucket", "name");
        BucketDeleter.send(this, context, "POST", BucketDeleter.bucketPath(context.getValue("name"))
                + "/controller/doFlush", null, null);
    }
}
