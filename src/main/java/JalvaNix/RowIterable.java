/*
 * Wraps a RowCursor opened over a table and forwards each cursor operation to it unchanged. It
 * also offers a java.util.Iterator view whose hasNext probes hasRow(-1) and whose next returns
 * current(). Every iterator shares the one cursor.
 */
package JalvaNix;

import java.util.Iterator;

public class RowIterable implements RowCursor {
    private RowCursor cursor = null;
    
    public RowIterable(BusCall connection, SchemaSource table,
            ColumnDescriptor info) throws PrefixedException {
        // The cursor is opened in the constructor, so an open failure surfaces here rather than on
        // first use.
        cursor = RowCursor.open(connection, table, info, null, null, false);
    }
    
    @Override
    public void fetchForward(int count) throws PrefixedException {
        cursor.fetchForward(count);
    }

    @Override
    public void fetchBackward(int count) throws PrefixedException {
        cursor.fetchBackward(count);
    }

    @Override
    public void fetchAbsolute(int offset) throws PrefixedException {
        cursor.fetchAbsolute(offset);
    }

    @Override
    public boolean hasMoreRows() throws PrefixedException {
        // This uses the same hasRow(-1) probe as the iterator, not cursor.hasNext.
        return cursor.hasRow(-1);
    }

    @Override
    public boolean hasRow(int offset) throws PrefixedException {
        return cursor.hasRow(offset);
    }

    @Override
    public ColumnDescriptor current() throws PrefixedException {
        return cursor.current();
    }

    @Override
    public void close() throws PrefixedException {
        // The cast picks the close overload that takes a PrefixedException, passing no error.
        cursor.close((PrefixedException) null);
    }

    @Override
    public boolean isClosed() {
        return cursor.isClosed();
    }

    @Override
    public Iterator<ColumnDescriptor> iterator() {
        // Each call returns a new iterator, but all of them move through the same cursor, so they
        // see each other's position.
        return new RowIterator();        
    }
    
    /**
     * Declared with the raw Iterator type, so next returns Object and iterator() hands it out
     * through an unchecked conversion.
     */
    class RowIterator implements Iterator {

        @Override
        public boolean hasNext() {
            try {
                return cursor.hasRow(-1);
            } catch (PrefixedException e) {
                // Iterator methods cannot declare checked exceptions, so the cursor's error is
                // wrapped unchecked.
                throw new RuntimeException(e);
            }
        }

        public ColumnDescriptor nextRow() {
            try {
                return cursor.current();
            } catch (PrefixedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void remove() {
            // Rows cannot be removed through this view; every call fails.
            throw new RuntimeException("Remove is not supported.");
        }

        @Override
        public Object next() {
            return nextRow();
        }
        
    }

    @Override
    public boolean hasNext() throws PrefixedException {
        // Unlike the iterator's methods, these cursor-style calls let PrefixedException propagate
        // and go to cursor.hasNext and cursor.next.
        return cursor.hasNext();
    }

    @Override
    public boolean isDone() throws PrefixedException {
        return cursor.isDone();
    }

    @Override
    public ColumnDescriptor next() throws PrefixedException {
        return cursor.next();
    }

    @Override
    public void setBatchSize(int size) {
        cursor.setBatchSize(size);
    }

    @Override
    public void setPrefetch(int count) {
        cursor.setPrefetch(count);
    }

    @Override
    public void setTimeout(int seconds) {
        cursor.setTimeout(seconds);
    }
}
