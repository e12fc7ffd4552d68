package JalvaNix;

public class ConnectionSupport {
    private final ConnectionInfo context;
    private final Object owner;

    public ConnectionSupport(ConnectionInfo context, Object owner) {
        this.context = context;
        this.owner = owner;
    }
}
