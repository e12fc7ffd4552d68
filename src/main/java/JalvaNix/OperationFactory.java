package JalvaNix;

import java.util.Vector;

public class OperationFactory {
    private final ConnectionInfo connection;
    private final Object options;

    public OperationFactory(ConnectionInfo connection, Object options) {
        this.connection = connection;
        this.options = options;
    }

    private ResultSource operation;

    public OperationFactory create(Argument[] columns, Vector rows) throws Exception {
        operation = new ResultBuilder(null, options).build(columns, rows).toOperation();
        return this;
    }

    public ResultSource getOperation() {
        return operation;
    }
}
