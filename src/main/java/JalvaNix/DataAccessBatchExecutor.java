package JalvaNix;

/** Batch insert through a data access's own session, unless the data access says it cannot bulk insert. */
public class DataAccessBatchExecutor extends BatchExecutor {
    private final BaseDataAccess dataAccess;

    public DataAccessBatchExecutor(BaseDataAccess dataAccess) {
        super(null);
        this.dataAccess = dataAccess;
    }

    @Override
    public BatchResult executeBatch(ResultSource dataSet, TableRef table, BatchOptions options) throws Exception {
        Capabilities unsupported = dataAccess.getUnsupportedOperations();
        if (unsupported != null && StringUtil.contains(unsupported.unsupportedOperations, "BULKINSERT")) {
            throw ErrorWrapper.create(ErrorCategory.DATA_SOURCE, "The {0} data source does not support BULKINSERT.",
                    dataAccess.getDriverName());
        }
        session = dataAccess.createSession(null);
        return super.executeBatch(dataSet, table, options);
    }
}
