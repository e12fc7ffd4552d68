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

    private Argument[] columns = new Argument[0];
    private Vector<Vector> rows = new Vector<Vector>();

    public ResultBuilder build(Argument[] columns, Vector<Vector> rows) {
        this.columns = columns;
        this.rows = rows;
        return this;
    }

    public ResultBuilder withCount(int count) {
        this.count = count;
        return this;
    }

    /** A result with no rows (of a statement that changes, count rows, or nothing). */
    public ResultSource build() {
        return new QueryResult(new Argument[0]);
    }

    public ResultSource toOperation() {
        QueryResult result = new QueryResult(columns);
        for (Vector row : rows) {
            result.addRow(row.toArray());
        }
        return result;
    }
}
