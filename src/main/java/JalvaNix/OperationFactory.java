package JalvaNix;

import java.util.Vector;

public class OperationFactory {
    private final ConnectionInfo connection;
    private final Object options;

    public OperationFactory(ConnectionInfo connection, Object options) {
        this.connection = connection;
        this.options = options;
    }

    public OperationFactory create(Argument[] columns, Vector rows) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ResultSource getOperation() {
        throw new UnsupportedOperationException();
    }
}
