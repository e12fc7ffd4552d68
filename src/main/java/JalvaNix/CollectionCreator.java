package JalvaNix;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionCreator extends CouchbaseRestClient implements SchemaSource {
    @Override
    public String getDescription() {
        return "POST /pools/default/buckets/{bucket}/scopes/{scope}/collections";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("CreateCollection", "bucket");
        requireParameter("CreateCollection", "scope");
        requireParameter("CreateCollection", "name");
        BucketDeleter.send(this, context, "POST", CollectionDeleter.collectionsPath(context),
                new ArrayList<String>(Arrays.asList("name")),
                new ArrayList<String>(Arrays.asList(context.getValue("name"))));
    }
}
