package JalvaNix;

public final class ConnectionFactory {
    private ConnectionFactory() {
    }

    public static ConnectionInfo create(RequestContext context, ColumnDescriptor options) throws PrefixedException {
        throw new UnsupportedOperationException();
    }
}
