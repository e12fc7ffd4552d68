package JalvaNix;

/**
 * The operation behind SYS_TRANSACTION.RSD: Verb BEGIN, COMMIT or ROLLBACK acts on the connection's transaction, and
 * AutoCommit (true or false) switches autocommit, so that the next statement begins a transaction. The row pushed
 * gives AutoCommit. With UseTransactions=Never there is no transaction and autocommit stays on.
 */
public class ExecuteTransactionProcedure extends BaseProcedure implements SchemaSource {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(RequestContext context) throws PrefixedException {
        configure(context);
        TransactionManager transaction = getTransaction();
        String verb = StringUtil.defaultIfNull(options.getValue("Verb"), "");
        String autoCommit = options.getValue("AutoCommit");
        if (transaction != null) {
            if (verb.equalsIgnoreCase("BEGIN")) {
                transaction.beginTransaction(context, options);
            } else if (verb.equalsIgnoreCase("COMMIT")) {
                transaction.commitTransaction(context, options);
            } else if (verb.equalsIgnoreCase("ROLLBACK")) {
                transaction.rollbackTransaction(context, options);
            }
            if (!StringUtil.isNullOrEmpty(autoCommit)) {
                transaction.setAutoCommit(context, options, StringUtil.toBoolean(autoCommit, true));
            }
        }
        context.put("AutoCommit", transaction == null || transaction.isAutoCommit() ? "true" : "false");
        context.commitColumn();
    }
}
