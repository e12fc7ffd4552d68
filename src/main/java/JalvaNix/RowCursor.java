package JalvaNix;

public interface RowCursor extends Iterable<ColumnDescriptor> {
    /**
     * Starts a cursor over the rows of the source run on the input; the output item is the row it writes.
     */
    static RowCursor open(BusCall call, SchemaSource source, ColumnDescriptor input, ColumnDescriptor output,
            OutputDescriptor definition, boolean scrollable) throws PrefixedException {
        return new Fetch(call, source, input, output, definition);
    }

    /**
     * The rows of a sub-call that runs on its own thread, only while the reader waits for a row: after each row it
     * stops until the next one is asked for, so a cursor kept between requests goes on where it stopped. The rows
     * read are kept, so the cursor scrolls both ways; hasRow(-1) moves to the next row, as iteration does.
     */
    class Fetch implements RowCursor, OutputDescriptor {
        private final BusCall call;
        private final SchemaSource source;
        private final AttributeItem input;
        private final AttributeItem row;
        private final OutputDescriptor definition;
        private final java.util.ArrayList<ColumnDescriptor> rows = new java.util.ArrayList<ColumnDescriptor>();
        private int position = -1;
        private int timeout;
        private Thread thread;
        private boolean demand;
        private boolean done;
        private boolean closed;
        private PrefixedException error;

        Fetch(BusCall call, SchemaSource source, ColumnDescriptor input, ColumnDescriptor output,
                OutputDescriptor definition) {
            this.call = call;
            this.source = source;
            this.input = input == null ? new AttributeItem() : ((WrappedItem) input).getItem();
            this.row = output == null ? new AttributeItem() : ((WrappedItem) output).getItem();
            this.definition = definition;
        }

        /**
         * Runs the call until there is a row at the index or it ends; false if there is none.
         */
        private synchronized boolean fetch(int index) throws PrefixedException {
            long end = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
            while (rows.size() <= index && !done && !closed) {
                if (thread == null) {
                    thread = new Thread(this::produce, "rsb:cursor");
                    thread.setDaemon(true);
                    thread.start();
                }
                demand = true;
                notifyAll();
                while (demand && !done) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new PrefixedException("rsb:call", "No row came from the operation in " + timeout + " seconds.");
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        throw new PrefixedException("rsb:call", "Interrupted while waiting for a row.", e);
                    }
                }
            }
            if (error != null) {
                throw error;
            }
            return index >= 0 && rows.size() > index;
        }

        private void produce() {
            PrefixedException failure = null;
            try {
                call.getConnection().invokeBySource(source, input, new OutputAdapter(this), row, null);
            } catch (PrefixedException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new PrefixedException("rsb:call", StringUtil.getMessage(e), e);
            }
            synchronized (this) {
                error = closed ? null : failure;
                done = true;
                notifyAll();
            }
        }

        /**
         * A row of the call: kept, then the call waits until the next row is asked for.
         */
        @Override
        public synchronized void visit(ODataRequest request, AttributeItem item) throws PrefixedException {
            rows.add(new WrappedItem(AttributeItem.copy(item, false)));
            if (definition != null) {
                definition.visit(request, item);
            }
            demand = false;
            notifyAll();
            while (!demand && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    closed = true;
                }
            }
            if (closed) {
                throw new PrefixedException("rsb:call", "The cursor was closed.");
            }
        }

        @Override
        public void fetchForward(int count) throws PrefixedException {
            fetch(position + count);
            position = Math.min(position + count, rows.size());
        }

        @Override
        public void fetchBackward(int count) throws PrefixedException {
            position = Math.max(position - count, -1);
        }

        @Override
        public void fetchAbsolute(int offset) throws PrefixedException {
            fetch(offset);
            position = Math.min(offset, rows.size());
        }

        @Override
        public boolean hasMoreRows() throws PrefixedException {
            return fetch(position + 1);
        }

        @Override
        public boolean hasRow(int offset) throws PrefixedException {
            if (offset < 0) {
                fetchForward(1);
                return position < rows.size();
            }
            return fetch(offset);
        }

        @Override
        public synchronized ColumnDescriptor current() {
            return position >= 0 && position < rows.size() ? rows.get(position) : null;
        }

        @Override
        public boolean hasNext() throws PrefixedException {
            return fetch(position + 1);
        }

        /**
         * Whether the call has ended and all its rows were read.
         */
        @Override
        public synchronized boolean isDone() {
            return done && position >= rows.size() - 1;
        }

        @Override
        public ColumnDescriptor next() throws PrefixedException {
            fetchForward(1);
            return current();
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public java.util.Iterator<ColumnDescriptor> iterator() {
            return rows.iterator();
        }

        /**
         * The call hands over one row at a time, whatever batch or prefetch is asked for.
         */
        @Override
        public void setBatchSize(int size) {
        }

        @Override
        public void setPrefetch(int count) {
        }

        @Override
        public void setTimeout(int seconds) {
            timeout = seconds;
        }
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
