/*
 * Provisions a bucket, optionally a scope and collection, and a primary index by running
 * procedures through the request context, with one shared descriptor carrying each call's
 * arguments. provision runs the steps in the order bucket, scope, collection, index. Each create
 * step records whether it actually created its object, and rollback uses those flags to undo only
 * what this instance made. Because the descriptor is reused, each step overwrites keys such as
 * name before executing, and keys set by an earlier step stay in it.
 */
package JalvaNix;

class TableProvisioner {
    private RequestContext requestContext;
    private ColumnDescriptor descriptor;
    private boolean ignoreIfExists;
    /**
     * Each of these three flags becomes true only after the matching create call returns; an
     * object that already existed leaves its flag false, so rollback never drops it.
     */
    private boolean bucketCreated;
    private boolean scopeCreated;
    private boolean collectionCreated;
    private String bucketName;
    private String scopeName;
    private String collectionName;
    private boolean ignoreIndexIfExists;

    /**
     * Constructor for provisioning bucket/scopes/collections
     * 
     * @param requestContext - Request Context
     * @param descriptor - Descriptor containing information needed to invoke all procedures
     * @param bucket - the bucket name
     * @param scope - the scope name
     * @param collection - the collection name
     * @param ignoreIfExists - ignore errors if the objects being provisioned already exist
     */
    public TableProvisioner(RequestContext requestContext, ColumnDescriptor descriptor, String bucket, String scope, String collection,
            boolean ignoreIfExists) {
        this.requestContext = requestContext;
        this.descriptor = descriptor;
        this.bucketName = bucket;
        this.scopeName = scope;
        this.collectionName = collection;
        this.ignoreIfExists = ignoreIfExists;
    }

    /**
     * This constructor leaves scope and collection null, so provision creates only the bucket and
     * the primary index, and the index keys name the bucket alone.
     */
    public TableProvisioner(RequestContext requestContext, ColumnDescriptor descriptor, String bucket, boolean ignoreIndexIfExists, boolean ignoreIfExists) {
        this.requestContext = requestContext;
        this.descriptor = descriptor;
        this.bucketName = bucket;
        this.ignoreIndexIfExists = ignoreIndexIfExists;
        this.ignoreIfExists = ignoreIfExists;
        this.scopeName = null;
        this.collectionName = null;
    }

    private void createBucket() throws PrefixedException {
        try {
            descriptor.set("name", bucketName);
            descriptor.set("authType", "NONE");
            descriptor.set("bucketType", "couchbase");
            // The RAM quota is copied from the descriptor's own CreateTableRamQuota value before
            // the create call.
            descriptor.set("ramQuotaMB", descriptor.getValue("CreateTableRamQuota"));
            requestContext.execute(new BucketCreator(), descriptor);
            bucketCreated = true;
        } catch (PrefixedException ex) {
            // A failure whose message mentions already exists is swallowed without setting the
            // created flag; any other failure propagates.
            if (!StringUtil.getMessage(ex).contains("already exists"))
                throw ex;
        }
    }

    private void dropBucket() throws PrefixedException {
        descriptor.set("name", bucketName);
        requestContext.execute(new BucketDeleter(), descriptor);
    }

    private void createScope() throws PrefixedException {
        try {
            descriptor.set("bucket", bucketName);
            descriptor.set("name", scopeName);
            requestContext.execute(new ScopeCreator(), descriptor);
            scopeCreated = true;
        } catch (PrefixedException ex) {
            if (!StringUtil.getMessage(ex).contains("already exists"))
                throw ex;
        }
    }

    private void dropScope() throws PrefixedException {
        descriptor.set("bucket", bucketName);
        descriptor.set("name", scopeName);
        requestContext.execute(new ScopeDeleter(), descriptor);
    }

    private void createCollection() throws PrefixedException {
        try {
            descriptor.set("bucket", bucketName);
            descriptor.set("scope", scopeName);
            descriptor.set("name", collectionName);
            requestContext.execute(new CollectionCreator(), descriptor);
            collectionCreated = true;
        } catch (PrefixedException ex) {
            if (!StringUtil.getMessage(ex).contains("already exists"))
                throw ex;
        }
    }

    private void dropCollection() throws PrefixedException {
        descriptor.set("bucket", bucketName);
        descriptor.set("scope", scopeName);
        descriptor.set("name", collectionName);
        requestContext.execute(new CollectionDeleter(), descriptor);
    }

    private void createPrimaryIndex() throws PrefixedException {
        descriptor.set("operationname", "ManageIndices");
        descriptor.set("BucketName", bucketName);
        if (scopeName != null) descriptor.set("ScopeName", scopeName);
        if (collectionName != null) descriptor.set("CollectionName", collectionName);

        descriptor.set("Action", "create");
        descriptor.set("IsPrimary", "true");

        // The primary index is created with an empty name.
        descriptor.set("name", "");

        // The wait between attempts comes from CreateTableSynchronizeDelay, with 5000 ms as the
        // fallback.
        int synchronizeSchemaDelay = StringUtil.toInt(descriptor
                .getValue("CreateTableSynchronizeDelay"), 5000);

        int maxTries = 5;
        // Any failure on the first four attempts sleeps and retries whatever its message; with the
        // default delay that is four waits of 5000 ms, 20 seconds in all, before the fifth and
        // last attempt.
        for (int numTries = 0; numTries < maxTries; numTries++) {
            try {
                requestContext.execute(new CouchbaseProcedure(), descriptor);
                return;
            } catch (PrefixedException ex) {
                if (numTries < maxTries - 1) {
                    try {
                        Thread.sleep(synchronizeSchemaDelay);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is passed to ExceptionUtil and the loop moves on to
                        // the next attempt.
                        ExceptionUtil.handle(e);
                    }
                } else {
                    // Only the fifth failure is inspected: already exists ends quietly when either
                    // ignore flag is set, a keyspace-not-found message leaves the loop to raise
                    // the synchronize error below, and anything else is rethrown.
                    String msg = StringUtil.getMessage(ex);
                    if ((ignoreIfExists || ignoreIndexIfExists) && msg.contains("already exists")) {
                        return;
                    }
                    
                    if (!msg.contains("Keyspace not found in CB datastore"))
                        throw ex;
                }
            }
        }

        // Builds the quoted name for the error, adding the dot-separated scope and collection only
        // when they are set.
        String fullyQualifiedName = BaseProcedure.quoteIdentifier(bucketName)
                + (this.scopeName != null ? "." + BaseProcedure.quoteIdentifier(this.scopeName) : "")
                + (this.collectionName != null ? "." + BaseProcedure.quoteIdentifier(this.collectionName) : "");

        throw ErrorWrapper.create(new ErrorDetails.ErrorDetailsBuilder()
                .category(ErrorCategory.SQL)
                .code(393220)
                .message("Could not create index for " + fullyQualifiedName + ". Indexer did not synchronize bucket within retry interval.")
                .build());
    }

    public void provision() throws PrefixedException {
        createBucket();
        // Scope and collection are created only when a collection name was given.
        if (this.collectionName != null) {
            createScope();
            createCollection();
        }
        createPrimaryIndex();
    }

    public void rollback() throws PrefixedException {
        // Only the outermost object this instance created is dropped, checking bucket before scope
        // before collection, so at most one drop call is made.
        if (collectionName != null) {
            try {
                if (bucketCreated) {
                    dropBucket();
                } else if (scopeCreated) {
                    dropScope();
                } else if (collectionCreated) {
                    dropCollection();
                }
            } catch (PrefixedException ex) {
                // do best effort.
            }
        } else {
            // Without a collection, only a bucket this instance created is dropped; drop errors
            // are ignored in both branches.
            try {
                if (bucketCreated) {
                    dropBucket();
                }
            } catch (PrefixedException ex) {
                // do best effort.
            }
        }
    }
}
