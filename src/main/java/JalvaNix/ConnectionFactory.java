package JalvaNix;

public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    /** The connection of the call, its settings checked and copied into the options. */
    public static ConnectionInfo create(RequestContext context, ColumnDescriptor options) throws PrefixedException {
        return CouchbaseConnectionConfig.resolveConnection(context, options);
    }
}
