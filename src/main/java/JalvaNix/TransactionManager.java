/*
 * Tracks one connection's transaction state: its id, a per-request sequence number and the
 * autocommit flag. With autocommit off, prepareRequest begins a transaction on the first request,
 * then stamps each request with the id and the next sequence number. commitTransaction and
 * rollbackTransaction send their closing query and clear the id. beginTransaction,
 * commitTransaction and rollbackTransaction each send a query through the request context, built
 * on the caller's properties.
 */
package JalvaNix;

/**
 * Manages connection transactions.
 */
public class TransactionManager implements ClosableResource {
    private String transactionId = null;
    private int transactionSeq = 0;
    private boolean autoCommit = true;

    /**
     * Sets the default transaction properties on a ColumnDescriptor.
     */
    public static void applyDefaults(final ColumnDescriptor props)
            throws PrefixedException {
        props.set("TransactionTimeout", "");
        props.set("TransactionDurability", "");
    }

    /**
     * Sets the transaction data fields on a ColumnDescriptor
     */
    public void prepareRequest(final RequestContext context,
            final ColumnDescriptor props) throws PrefixedException {
        // The transaction starts lazily: it is begun only when autocommit is off and none is open,
        // so turning autocommit off sends nothing until a request follows.
        if (!autoCommit && StringUtil.isNullOrEmpty(transactionId)) {
            beginTransaction(context, props);
        }

        boolean forceExplicitTran = false;
        if (!StringUtil.isNullOrEmpty(transactionId)) {
            props.set("transactionid", transactionId);
            // The sequence is stamped before it is incremented, so the first request after begin
            // carries 0 and the next carries 1.
            props.set("transactionseq", "" + transactionSeq);
            transactionSeq++;
        } else if (props.getValue("UseTransactions").equals("Always")) {
            forceExplicitTran = true;
            props.set("transactionimplicit", "true");
        }

        if (!forceExplicitTran) {
            applyDefaults(props);
        }
    }

    /**
     * Sends a BEGIN TRANSACTION query to the provider
     */
    public void beginTransaction(final RequestContext context,
            final ColumnDescriptor props) throws PrefixedException {
        if (!StringUtil.isNullOrEmpty(transactionId))
            throw ErrorWrapper
                    .create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL)
                            .code(
                                    393220)
                            .message("Cannot begin transaction, transaction "
                                    + transactionId + " is already active")
                            .build());

        final ColumnDescriptor sendProps = context.createProperties();
        // Query and mode go onto a new property set from the context, filled from the caller's
        // properties, rather than being set on the caller's set directly.
        sendProps.setOverwrite(false); sendProps.copyFrom(props);

        sendProps.set("query", "BEGIN TRANSACTION");
        sendProps.set("mode", "data");

        // The new id is read from the txid field of the first result, and the sequence restarts at
        // 0 for this transaction.
        transactionId = context.execute(
                new ResultStreamHandler(), sendProps)[0].getValue("txid");
        transactionSeq = 0;
    }

    /**
     * Sends a COMMIT TRANSACTION query to the provider
     */
    public void commitTransaction(final RequestContext context,
            final ColumnDescriptor props) throws PrefixedException {
        if (StringUtil.isNullOrEmpty(transactionId))
            throw ErrorWrapper
                    .create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL)
                            .code(
                                    393220)
                            .message("Cannot commit, no transaction is currently open")
                            .build());

        try {
            final ColumnDescriptor sendProps = context.createProperties();
            sendProps.setOverwrite(false); sendProps.copyFrom(props);

            sendProps.set("query", "COMMIT TRANSACTION");
            sendProps.set("mode", "data");
            // Commit sends the current sequence without advancing it.
            sendProps.set("transactionid", transactionId);
            sendProps.set("transactionseq", "" + transactionSeq);
            applyDefaults(sendProps);

            context.execute(new ResultStreamHandler(), sendProps);
        } finally {
            // The id is cleared even when sending the commit fails, so no transaction counts as
            // open afterwards and a later begin is allowed.
            transactionId = null;
        }
    }

    /**
     * Sends a ROLLBACK TRANSACTION query to the provider
     */
    public void rollbackTransaction(final RequestContext context,
            final ColumnDescriptor props) throws PrefixedException {
        if (StringUtil.isNullOrEmpty(transactionId))
            throw ErrorWrapper
                    .create(new ErrorDetails.ErrorDetailsBuilder()
                            .category(ErrorCategory.SQL)
                            .code(
                                    393220)
                            .message("Cannot rollback, no transaction is currently open")
                            .build());

        try {
            final ColumnDescriptor sendProps = context.createProperties();
            sendProps.setOverwrite(false); sendProps.copyFrom(props);

            sendProps.set("query", "ROLLBACK TRANSACTION");
            sendProps.set("mode", "data");
            sendProps.set("transactionid", transactionId);
            sendProps.set("transactionseq", "" + transactionSeq);
            applyDefaults(sendProps);

            context.execute(new ResultStreamHandler(), sendProps);
        } finally {
            // As with commit, the id is cleared whether or not the rollback query succeeds.
            transactionId = null;
        }
    }

    /**
     * Returns whether this connection is in autocommit mode.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Sets autocommit state on the connection, committing an open transaction
     * when autocommit is switched on.
     */
    public void setAutoCommit(final RequestContext context,
            final ColumnDescriptor props, final boolean autoCommit)
            throws PrefixedException {
        // A commit is sent only when switching from off to on with a transaction open; switching
        // off, or setting the same value again, sends nothing.
        if (autoCommit && !this.autoCommit && !StringUtil.isNullOrEmpty(transactionId))
            commitTransaction(context, props);

        this.autoCommit = autoCommit;
    }

    @Override
    public void close() throws Exception {
    }
}
