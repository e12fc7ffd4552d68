package JalvaNix;

public interface RowCursor extends Iterable<ColumnDescriptor> {
    static RowCursor open(BusCall call, SchemaSource source, ColumnDescriptor input, ColumnDescriptor output,
            OutputDescriptor definition, boolean scrollable) throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    void fetchForward(int count) throws PrefixedException;

    void fetchBackward(int count) throws PrefixedException;

    void fetchAbsolute(int offset) throws PrefixedException;

    boolean hasMoreRows() throws PrefixedException;

    boolean hasRow(int offset) throws PrefixedException;

    ColumnDescriptor current() throws PrefixedException;

    void close() throws PrefixedException;

    default void close(PrefixedException error) throws PrefixedException {
        close();
    }

    boolean isClosed();

    default boolean isDone() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    default boolean hasNext() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    default ColumnDescriptor next() throws PrefixedException {
        throw new UnsupportedOperationException();
    }

    default void setBatchSize(int size) {
        throw new UnsupportedOperationException();
    }

    default void setPrefetch(int count) {
        throw new UnsupportedOperationException();
    }

    default void setTimeout(int seconds) {
        throw new UnsupportedOperationException();
    }
}
