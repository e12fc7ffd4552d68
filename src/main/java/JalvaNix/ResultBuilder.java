package JalvaNix;

import java.util.Vector;

public class ResultBuilder {
    private final BaseStatement.Config config;
    private final Object options;
    private int count = -1;

    public ResultBuilder(BaseStatement.Config config, Object options) {
        this.config = config;
        this.options = options;
    }

    public ResultBuilder build(Argument[] columns, Vector<Vector> rows) {
        throw new UnsupportedOperationException();
    }

    public ResultBuilder withCount(int count) {
        this.count = count;
        return this;
    }

    public ResultSource build() {
        throw new UnsupportedOperationException();
    }

    public ResultSource toOperation() {
        throw new UnsupportedOperationException();
    }
}
