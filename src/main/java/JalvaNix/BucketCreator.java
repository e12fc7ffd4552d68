package JalvaNix;

import java.util.ArrayList;

public class BucketCreator extends CouchbaseRestClient implements SchemaSource {
    // the bucket settings CouchbaseProcedure and TableProvisioner put in the input, as the REST API names them
    private static final String[][] FIELDS = { { "name", "name" }, { "authType", "authType" },
            { "bucketType", "bucketType" }, { "ramQuotaMB", "ramQuotaMB" }, { "saslPassword", "saslPassword" },
            { "bucketProxyPort", "proxyPort" }, { "evictionPolicy", "evictionPolicy" },
            { "flushEnabled", "flushEnabled" }, { "parallelDBAndViewCompaction", "parallelDBAndViewCompaction" },
            { "replicaIndex", "replicaIndex" }, { "replicaNumber", "replicaNumber" },
            { "threadsNumber", "threadsNumber" }, { "compressionMode", "compressionMode" },
            { "conflictResolutionType", "conflictResolutionType" } };

    @Override
    public String getDescription() {
        return "POST /pools/default/buckets";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        requireParameter("CreateBucket", "name");
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (String[] field : FIELDS) {
            String value = context.getValue(field[0]);
            if (!StringUtil.isNullOrEmpty(value)) {
                names.add(field[1]);
                values.add(field[0].equals("authType") || field[0].equals("compressionMode") ? value.toLowerCase() : value);
            }
        }
        BucketDeleter.send(this, context, "POST", "/pools/default/buckets", names, values);
    }
}
