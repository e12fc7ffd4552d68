/*
 * Holds a batch size together with a list of select columns; the one-argument constructor starts
 * from an empty list, and a list passed in is stored without copying.
 */
package JalvaNix;

public class StatementBatch {
    private final int batchSize;
    private final ExpressionList<SelectColumn> items;

    public StatementBatch(int batchSize) {
        this(batchSize, new ExpressionList<SelectColumn>());
    }

    public StatementBatch(int batchSize, ExpressionList<SelectColumn> items) {
        this.batchSize = batchSize;
        this.items = items;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public ExpressionList<SelectColumn> getItems() {
        return items;
    }
}
